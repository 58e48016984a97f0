/*
 * Tells the server that a tutor accepted a doubt, as a job run by the job queue library. The
 * constructor stores the doubt, tutor, channel and session. onRun puts the doubt id into the URL
 * path, posts the fields as JSON and prints the response. The job needs network and belongs to the
 * log_sync group, and unlike LogSync it is not marked persist. Exceptions from onRun are retried
 * up to 50 runs, and after that the queue calls onCancel.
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

public class MarkAccepted extends Job {

    private static final long serialVersionUID = 1;

    private int doubt_id;
    private int tutor_id;
    private String tutor_channel;
    private String session_id;
    /**
     * The ":id" placeholder is filled in by onRun, so doubt 42 gives .../doubts/42/accept.json.
     */
    private String url = "https://www.service.example/doubts/:id/accept.json";

    public MarkAccepted(int doubt_id , String tutor_channel , int tutor_id , String session_id) {
        // This job requires network connectivity and runs in the "log_sync" group.
        super(new Params(1).requireNetwork().groupBy("log_sync"));
        this.doubt_id = doubt_id;
        this.tutor_id = tutor_id;
        this.tutor_channel = tutor_channel;
        this.session_id = session_id;
    }

    @Override
    public void onAdded() {
        System.out.println("On added");
    }

    @Override
    protected int getRetryLimit() {
        // Caps the total number of runs at 50. Past that, the job is cancelled and onCancel is
        // called.
        return 50;
    }

    @Override
    public void onRun() throws Throwable {
        // All work done here should be synchronous, a job is removed from the queue once
        // onRun() finishes.

        DefaultHttpClient client =  new DefaultHttpClient();
        // replace swaps every ":id" in the URL for the doubt id written in decimal.
        HttpPost post = new HttpPost(url.replace(":id", String.valueOf(doubt_id)));

        JSONObject js = new JSONObject();
        js.put("doubt_id" , doubt_id);
        js.put("tutor_id" , tutor_id);
        js.put("tutor_channel" , tutor_channel);
        js.put("session_id", session_id);

        // No charset argument is given, so the text is encoded with StringEntity's default
        // charset, not UTF-8 as in LogSync.
        StringEntity se = new StringEntity(js.toString());
        post.setEntity(se);
        post.setHeader("Accept" , "application/json");
        post.setHeader("Content-Type", "application/json");
        // Network failures throw here and lead to a retry. Any HTTP status, error codes included,
        // returns normally and ends the job.
        HttpResponse response = client.execute(post);
        System.out.println("REsp : " + response);
        int responseCode = response.getStatusLine().getStatusCode();
        System.out.println("RESP : " + responseCode);
        String message = response.getStatusLine().getReasonPhrase();
        System.out.println("MES " + message);
        HttpEntity entity = response.getEntity();

        // The body is only printed. The stream is already closed by convertStreamToString before
        // the close below.
        if (entity != null) {
            InputStream instream = entity.getContent();
            String json = convertStreamToString(instream);
            System.out.println("JSON "+ json);
            instream.close();
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every throwable is retried regardless of runCount, so only getRetryLimit ends the
        // retries.
        return RetryConstraint.RETRY;
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // A job will be cancelled if the number of retries has exceeded maximum retry count,
        // or if the job is cancelled with a constraint
    }

    /**
     * Joins the stream's lines, each followed by '\n'. On IOException it prints the trace and
     * returns the partial text. The stream is closed in the finally block.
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
