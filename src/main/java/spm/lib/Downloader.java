/*
 * Downloads one URL into a file on a background thread and reports on it through a single
 * notification. doInBackground streams the body into the file in 1 KB chunks and publishes a
 * percentage when the server gives a length. onProgressUpdate redraws the notification's bar from
 * that value. onPostExecute clears the bar and shows either a failure text or a completion text
 * whose tap opens the file with a viewer chosen by its extension. Both callbacks reuse one builder
 * and one notification id, so each update replaces the last.
 */
package spm.lib;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves a url as dir/file_name, with its progress in the given notification, then tells that the
 * download is complete in a notification that opens the file.
 */
public class Downloader extends AsyncTask<String, Integer, File> {
    private static final int NOTIFICATION_ID = 2;
    private final Activity activity;
    private final NotificationManager notifyManager;
    private final NotificationCompat.Builder builder;
    private final File file;

    public Downloader(Activity activity, NotificationManager notifyManager, NotificationCompat.Builder builder, String dir, String file_name) {
        this.activity = activity;
        this.notifyManager = notifyManager;
        this.builder = builder;
        this.file = new File(dir, file_name);
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
            int length = con.getContentLength();
            InputStream is = con.getInputStream();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                total += count;
                fos.write(data, 0, count);
                // getContentLength returns -1 when the length is unknown, so progress is only
                // published for a positive length. total is a long, so total * 100 cannot overflow
                // an int on large files; for example, 5120 of 20480 bytes gives 25.
                if (length > 0) publishProgress((int) (total * 100 / length));
            }
            is.close();
            fos.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // A null result is what onPostExecute reads as a failed download.
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        builder.setProgress(100, progress[0], false);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    protected void onPostExecute(File result) {
        // A progress of 0 out of 0 removes the bar from the notification before the final text is
        // set.
        builder.setProgress(0, 0, false);
        if (result == null) {
            builder.setContentText("Download failed");
        } else {
            // getFileExtensionFromUrl works on a URL string, so the file is passed as a file: URI.
            // getMimeTypeFromExtension returns null for an extension it does not know.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(result).toString());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(result), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            builder.setContentText("Download complete. Click to open")
                    .setContentIntent(PendingIntent.getActivity(activity, 0, intent, 0))
                    .setAutoCancel(true);
        }
        notifyManager.notify(NOTIFICATION_ID, builder.build());
    }
}
