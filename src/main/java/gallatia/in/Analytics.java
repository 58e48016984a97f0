/*
 * Activities reach the running Application through a static handle set in onCreate, and from it
 * the single JobManager that the chat and question screens queue their server jobs on.
 */
package gallatia.in;

import android.app.Application;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

/**
 * The application: holds the job queue and whether a student is waiting for a tutor.
 */
public class Analytics extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static Analytics instance;
    public static boolean is_later = false;
    private JobManager jobManager;
    private boolean waiting = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Synchronized so two first callers can't each build a JobManager; the queue is created on
     * first use, not in onCreate.
     */
    public synchronized JobManager getJobManager() {
        if (jobManager == null) {
            jobManager = new JobManager(new Configuration.Builder(this).build());
        }
        return jobManager;
    }

    public boolean is_waiting() {
        return waiting;
    }

    public void set_waiting(boolean waiting) {
        this.waiting = waiting;
    }
}
