/*
 * Immutable value whose three strings are fixed in the constructor and read through getters.
 */
package spm.models;

/** A downloaded file as a row of DownloadsAdapter shows it. */
public class Download {
    private final String file_name;
    private final String extension;
    /**
     * Kept as a plain string; nothing here parses it as a color.
     */
    private final String thumb_color;

    public Download(String file_name, String extension, String thumb_color) {
        this.file_name = file_name;
        this.extension = extension;
        this.thumb_color = thumb_color;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getExtension() {
        return extension;
    }

    public String getThumb_color() {
        return thumb_color;
    }
}
