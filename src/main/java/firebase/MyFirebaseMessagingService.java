/*
 * Turns incoming FCM data messages into system notifications. The real payload is a JSON string
 * nested under the "message" key. A message whose notification_id is already recorded in
 * NotificationDataSource is dropped, and a new id is recorded before anything is shown. Messages
 * typed "i_can_ans" become a tutor-count notification keyed by the doubt id. All other messages
 * become a plain notification, optionally with a downloaded picture, that opens HomeActivity with
 * the target link and message as extras.
 */
package firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import clear.my.doubts.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import spm.activities.HomeActivity;
import spm.lib.NotificationDataSource;
import spm.lib.SharedPref;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "FCM MESSAGE RECIEVED");
        // A message with an empty data map skips everything, since count stays zero.
        int count = remoteMessage.getData().size();
        try {
            if (count > 0) {
                // The payload is decoded in two steps: the data map becomes JSON, then the string
                // under "message" is parsed again. A missing key or malformed string throws into
                // the outer catch and is only logged.
                JSONObject json = new JSONObject(remoteMessage.getData());
                JSONObject json_recvd = new JSONObject(json.getString("message"));
                Log.d(TAG, "JSON - " + json_recvd);
                // Deduplication runs only when the payload carries an id. A seen id returns early;
                // an unseen id is stored first, so a later repeat is dropped. The database is
                // closed on both branches.
                if (json_recvd.has("notification_id")) {
                    NotificationDataSource nd = new NotificationDataSource(getApplicationContext());
                    nd.open();
                    if (nd.check_notification(json_recvd.getString("notification_id"))) {
                        nd.close();
                        return;
                    } else {
                        nd.create_notification(json_recvd.getString("notification_id"));
                        nd.close();
                    }
                }

                if (json_recvd.has("message_type") && json_recvd.get("message_type").equals("i_can_ans")) {

                    i_can_ans_notification(json_recvd.getInt("doubt_id"), json_recvd.getInt("tutor_count"));
                } else {
                    try {

                        // getInt also accepts a numeric string such as "42". A missing or
                        // non-numeric notification_id throws here, so the inner catch logs it and
                        // no notification is shown.
                        int notification_id = json_recvd.getInt("notification_id");
                        String msg = json_recvd.getString("msg");
                        String target_url = json_recvd.getString("target_url");
                        String image_url = null;
                        // image_url is optional; when it is absent the value stays null and the
                        // notification keeps the big-text style.
                        try {
                            image_url = json_recvd.getString("image_url");
                        } catch (Exception ig) {

                        }
                        show_plain_notification("Clear My Doubt", msg, notification_id, target_url, image_url);
                    } catch (Exception ex) {
                        Log.d(TAG, "Message data payload: Exception " + remoteMessage.getData() + " " + ex.getMessage());
                    }
                }
            }


        } catch (Exception e) {
            Log.d(TAG, "Message data payload: Exception " + remoteMessage.getData() + " " + e.getMessage());

        }
    }

    private void sendNotification(String messageBody) {

    }

    public void show_plain_notification(String title, String msg, int notification_id, String target_url, String image_url) {
        Log.d(TAG, "Show notification");

        BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_action_32285);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(title)
                        .setColor(getApplicationContext().getResources().getColor(R.color.notification_color)) // notification icon background color
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getApplicationContext().getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg)
                        )
                        .setContentText(msg);


        // Red LED, 5000 ms on and 5000 ms off.
        mBuilder.setLights(Color.RED, 5000, 5000);
        mBuilder.setAutoCancel(true);
        // The picture is downloaded synchronously before the notification is posted. An
        // IOException, or a stream that fails to decode, leaves remote_picture null, so the text
        // style stays.
        if (image_url != null) {
            Bitmap remote_picture = null;
            try (InputStream in = (InputStream) new URL(image_url).getContent()) {
                remote_picture = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (remote_picture != null) {
                Log.v("Setting image", "image");
                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                bigPicStyle.bigPicture(remote_picture);
                bigPicStyle.setBigContentTitle(title);

                bigPicStyle.setSummaryText(msg);
                // Replaces the BigTextStyle set in the builder chain with the picture style.
                mBuilder.setStyle(bigPicStyle);
            }
        }
        mBuilder.setAutoCancel(true);
        // Pattern in milliseconds, alternating wait and vibrate: wait 500, buzz 200, wait 500,
        // buzz 500, wait 200, buzz 100.
        mBuilder.setVibrate(new long[]{500, 200, 500, 500, 200, 100});
        Log.d(TAG, "Show notification2");
        Uri audioURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(audioURI);

        Intent app_intent = new Intent(getApplicationContext(), HomeActivity.class);
        // A distinct action per call makes each Intent unequal under Intent.filterEquals. Without
        // it, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification that
        // shares the request code.
        app_intent.setAction(Long.toString(System.currentTimeMillis()));
        app_intent.putExtra("link", target_url);
        app_intent.putExtra("message", msg);
        app_intent.putExtra("notification_id", notification_id);
        // The same notification_id serves as the request code and the notify id. A second message
        // with that id replaces the shown notification.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notification_id, app_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notification_id, mBuilder.build());
    }


    /**
     * Builds the count text, for example count 1 gives "1 tutor has accepted your question" and
     * count 3 gives "3 tutors have accepted your question.".
     */
    public void i_can_ans_notification(int doubt_id, int count) {
        String tx = "tutors have accepted your question.";
        if (count == 1)
            tx = "tutor has accepted your question";
        String msg = count + " " + tx;


        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle("Tutorly Notification")
                        .setColor(getApplicationContext().getResources().getColor(R.color.notification_color)) // notification icon background color
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getApplicationContext().getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg)
                        )
                        .setContentText(msg);

        mBuilder.setLights(Color.RED, 5000, 5000);
        mBuilder.setAutoCancel(true);
        mBuilder.setAutoCancel(true);
        // Sound and vibration are added only while the per-doubt counter under "d-<doubt_id>" is
        // below 2, and each alert increments it. Traced: 0 alerts and stores 1, 1 alerts and
        // stores 2, 2 and above post silently.
        if (SharedPref.get_int(getApplicationContext(), "d-" + doubt_id) < 2) {
            mBuilder.setVibrate(new long[]{500, 200, 500, 500, 200, 100});
            Uri audioURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(audioURI);
            SharedPref.store_int(getApplicationContext(), "d-" + doubt_id, SharedPref.get_int(getApplicationContext(), "d-" + doubt_id) + 1);
        }
        Intent app_intent = new Intent(getApplicationContext(), HomeActivity.class);
        app_intent.putExtra("link", "http://m.app.example/doubts/" + doubt_id + "?user_id=" + SharedPref.get_int(getApplicationContext(), "user_id"));
        // doubt_id is both the request code and the notify id. A newer count for the same doubt
        // therefore replaces the earlier notification and its intent.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), doubt_id, app_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(doubt_id, mBuilder.build());
    }
}
