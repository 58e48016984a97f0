/*
 * Plain data holder for one question attachment, made Serializable so that a list of them fits in
 * a Bundle; ChatTest passes one through putSerializable. Only file_name, file_type and file_url
 * have getters. doubt_id, file_path, file_size and is_downloaded can be set but not read back
 * through this class.
 */
package spm.models;

import java.io.Serializable;

/** A file attached to a question. It travels with the question in a Bundle. */
public class Attachment implements Serializable {
    private int doubt_id;
    private String file_name;
    private String file_path;
    private long file_size;
    private String file_type;
    private String file_url;
    private boolean is_downloaded;

    public void setDoubt_id(int doubt_id) {
        this.doubt_id = doubt_id;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public void setIs_downloaded(boolean is_downloaded) {
        this.is_downloaded = is_downloaded;
    }
}
