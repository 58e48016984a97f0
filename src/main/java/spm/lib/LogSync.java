/*
 * Sends one chat log entry to the server as a job run by the job queue library. The constructor
 * stores the entry and marks the job as needing network and as persisted. The queue later calls
 * onRun, which posts the fields as a JSON body and prints the status line and body. Any exception
 * thrown from onRun makes shouldReRunOnThrowable ask for a retry, up to the 50 runs set by
 * getRetryLimit, after which the queue calls onCancel.
 */
package spm.lib;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LogSync extends Job {

    /**
     * Job is Serializable, and this value identifies the stored form of persisted LogSync jobs.
     */
    private static final long serialVersionUID = 1;

    private int doubt_id;
    private String from;
    private String log;
    private long log_time;
    private int from_id;
    private String session_id;
    private String url = "https://www.service.example/doubts/log";

    public LogSync(int doubt_id , String from , String log, long time, int from_id, String session_id) {
        // This job requires network connectivity,
        // and should be persisted in case the application exits before job is completed.
        super(new Params(1).requireNetwork().persist());
        // The fields stay on the job so that onRun, which may run much later or after a retry, can
        // rebuild the request from them alone.
        this.doubt_id = doubt_id;
        this.from = from;
        this.log = log;
        this.log_time = time;
        this.from_id = from_id;
        this.session_id = session_id;
    }

    @Override
    public void onAdded() {
        System.out.println("Added task to queue");
    }

    @Override
    protected int getRetryLimit() {
        // Caps the total number of runs at 50. Past that, the queue cancels the job and calls
        // onCancel.
        return 50;
    }

    @Override
    public void onRun() throws Throwable {
        // All work done here should be synchronous, a job is removed from the queue once
        // onRun() finishes.
        System.out.println("RUNNING --- " + doubt_id + " " + this.log);

        // A new client is made on each run, so no connection state carries over between retries.
        DefaultHttpClient client =  new DefaultHttpClient();
        HttpPost post = new HttpPost(url);

        JSONObject js = new JSONObject();
        js.put("doubt_id" , doubt_id);
        js.put("from" , from);
        js.put("message" , log);
        js.put("logged_time" , log_time);
        js.put("from_id" , from_id);
        js.put("session_id" , session_id);

        // The body is encoded as UTF-8, so non-ASCII log text is sent as is.
        StringEntity se = new StringEntity(js.toString(), "UTF-8");
        post.setEntity(se);
        post.setHeader("Accept" , "application/json");
        post.setHeader("Content-Type", "application/json");
        // execute throws IOException on a network failure, and that exception reaches
        // shouldReRunOnThrowable and leads to a retry. An HTTP error status returns normally, so
        // the job then counts as finished.
        HttpResponse response = client.execute(post);
        System.out.println("REsp : " + response);
        int responseCode = response.getStatusLine().getStatusCode();
        System.out.println("RESP : " + responseCode);
        String message = response.getStatusLine().getReasonPhrase();
        System.out.println("MES " + message);
        HttpEntity entity = response.getEntity();

        // The body is read only to print it. convertStreamToString already closes the stream, so
        // the close below is a second close.
        if (entity != null) {
            InputStream instream = entity.getContent();
            String json = convertStreamToString(instream);
            System.out.println("JSON "+ json);
            instream.close();
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every throwable is retried, whatever the run count, so only the limit from getRetryLimit
        // ends the retries.
        return RetryConstraint.RETRY;
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // A job will be cancelled if the number of retries has exceeded maximum retry count,
        // or if the job is cancelled with a constraint
    }

    /**
     * Reads the stream line by line and adds '\n' after each line, so "a\r\nb" becomes "a\nb\n"
     * and an empty stream gives "". On IOException it prints the trace and returns what was read
     * so far. The stream is closed in both cases.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
