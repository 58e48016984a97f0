/*
 * Posts a close request for one doubt session to the server as a background job of the job queue
 * library. The constructor stores the session's ids, rating, review, duration and exit type. The
 * queue persists the job and calls onRun when a network is available. onRun sends those fields as
 * a JSON body by HTTP POST and prints the reply, and any throwable it raises is retried until the
 * run limit.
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

public class BgClose extends Job {

    private static final long serialVersionUID = 1L;

    private int doubt_id;


    private int  tutor_rating;

    private String tutor_review;
    private long total_duration;

    private int exit_type;

    private int tutor_id;
    private String session_id;

    private String url;

    public BgClose(int doubt_id, int tutor_id, int tutor_rating, String tutor_review,
                   long total_duration, int exit_type, String session_id) {
        // Priority 1. The job waits for a network and is persisted, so its fields must stay
        // serializable for it to survive a restart.
        super(new Params(1).requireNetwork().persist());
        url = "https://www.doubts-portal.example/doubts/" + this.doubt_id + "/close.json";

        this.doubt_id = doubt_id;
        this.tutor_id = tutor_id;
        this.tutor_review = tutor_review;
        this.total_duration = total_duration;
        this.tutor_rating = tutor_rating;

        this.exit_type = exit_type;
        this.session_id = session_id;
    }

    @Override
    public void onAdded() {
        System.out.println("On added");
    }

    @Override
    protected int getRetryLimit() {
        // With shouldReRunOnThrowable always answering RETRY, a failing request runs up to 50
        // times before the queue gives up and calls onCancel.
        return 50;
    }

    @Override
    public void onRun() throws Throwable {
        // Built from the stored doubt_id on each run, so id 42 gives .../doubts/42/close.json.
        url = "https://www.doubts-portal.example/doubts/" + doubt_id + "/close.json";

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost request = new HttpPost(url);
        JSONObject holder = new JSONObject();

        holder.put("doubt_id", doubt_id);
        // The server names differ from the local ones: tutor_id goes as user_id, tutor_rating as
        // user_rating, tutor_review as user_review and total_duration as session_duration.
        holder.put("user_id", tutor_id);

        holder.put("user_rating", tutor_rating);
        holder.put("user_review", tutor_review);

        holder.put("session_duration", total_duration);
        holder.put("exit_type", exit_type);

        holder.put("session_id", session_id);

        StringEntity se = new StringEntity(holder.toString(), "UTF-8");


        request.setEntity(se);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json");
        HttpResponse response = httpClient.execute(request);
        System.out.println("REsp : " + response);

        // The status is only printed, so a non-2xx reply ends the run normally with no retry.
        int responseCode = response.getStatusLine().getStatusCode();
        System.out.println("RESP : " + responseCode);
        String message = response.getStatusLine().getReasonPhrase();
        System.out.println("MES " + message);

        HttpEntity entity = response.getEntity();

        if (entity != null) {
            InputStream instream = entity.getContent();
            String json = convertStreamToString(instream);
            System.out.println("JSON " + json);
            instream.close();
        }

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.RETRY;
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    /**
     * Reads line by line with the platform default charset and adds a newline after every line,
     * including the last. It closes the stream in finally and, on a read error, returns the text
     * read so far.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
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
