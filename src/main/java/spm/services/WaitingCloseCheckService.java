package spm.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import gallatia.in.Analytics;
import spm.activities.WaitingActivity;
import spm.lib.SharedPref;

/**
 * Runs while a student waits for a tutor. If the app's task is removed during the wait, it tells the
 * server that the student stopped waiting.
 */
public class WaitingCloseCheckService extends Service {
    private int doubt_id;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) doubt_id = intent.getIntExtra("doubt_id", 0);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Analytics.getInstance().is_waiting()) {
            Analytics.getInstance().set_waiting(false);
            WaitingActivity.pushUserState(getApplicationContext(), doubt_id, 0);
            SharedPref.add_job(getApplicationContext(), doubt_id, "Student", "App closed while waiting", System.currentTimeMillis(),
                    SharedPref.get_int(getApplicationContext(), "user_id"), null);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
