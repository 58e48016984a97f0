/*
 * Posts one JSON message body to the server's messages endpoint, as a persisted job that needs a
 * network. onRun only prints the status and body and never checks the status code. A thrown
 * exception, such as a failed connection, is therefore the only thing that makes the job run
 * again.
 */
package spm.lib;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Network job that keeps one chat message on the server. It is persisted and reruns after a throw,
 * like LogSync.
 */
public class SyncMessage extends Job {

    private static final long serialVersionUID = 1;

    private String message;
    private String url = "https://www.service.example/doubts/messages";

    public SyncMessage(String message) {
        // Priority 1, held until a network is available, and persisted so that a queued job
        // survives the app stopping. The message and url fields are serialized with it for that
        // reason.
        super(new Params(1).requireNetwork().persist());
        this.message = message;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected int getRetryLimit() {
        return 50;
    }

    @Override
    public void onRun() throws Throwable {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(message, "UTF-8"));
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-Type", "application/json");
        HttpResponse response = client.execute(post);
        System.out.println("RESP : " + response.getStatusLine().getStatusCode());
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            System.out.println("JSON " + LogSync.convertStreamToString(entity.getContent()));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // RETRY reruns the job with no added delay. The retry limit of 50 above caps how many runs
        // are tried.
        return RetryConstraint.RETRY;
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
    }
}
