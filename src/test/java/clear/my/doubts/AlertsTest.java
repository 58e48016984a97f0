/*
 * Robolectric tests of the message listener service, the Firebase push service, and the
 * notifications and overlay popup they produce. The tests are driven through a Stand.Peer that
 * sends and receives on a broker queue, and through a test server read with server(). Each test
 * sends JSON the way the server or another app would, then uses handled() or waitFor to let the
 * service catch up. It then checks notifications, windows, started intents, broadcasts, and what
 * reached the peer or the server. The id field, taken from the clock, keeps one run's doubt and
 * notification ids apart from earlier runs.
 */
package clear.my.doubts;

import static clear.my.doubts.ServerAndBrokerTest.find;
import static clear.my.doubts.SignInTest.started;
import static clear.my.doubts.Stand.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rabbitmq.client.Channel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import firebase.MyFirebaseMessagingService;
import gallatia.rabbitmq.Installation;
import gallatia.rabbitmq.RabbitmqListencerService;
import spm.activities.ChatActivity;
import spm.activities.DoubtActivity;
import spm.lib.Doubt;
import spm.lib.SharedPref;

@RunWith(AppTestRunner.class)
public class AlertsTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    @Rule
    public Stand.Peer peer = new Stand.Peer();
    /**
     * Clock milliseconds mod 1,000,000, plus 3,000,000, so ids fall between 3,000,000 and
     * 3,999,999; for example, 1,700,000,123,456 ms gives 3,123,456. ChatTest uses the 2,000,000
     * range, so the two classes do not collide.
     */
    int id = (int) (System.currentTimeMillis() % 1000000) + 3000000;

    @Before
    public void connected() throws Exception {
        // SimpleDateFormat uses the default zone, so this makes the literal Z in new_doubt's
        // created_at true.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // user_id 1 is also the user_id that new_doubt puts in each question.
        SharedPref.store_int(app, "user_id", 1);
    }

    /** Returns once the service has handled everything published before: a ping is answered in order. */
    void handled() throws Exception {
        // Works because the service handles one queue's messages in order. Once the reply to this
        // ping comes back, everything sent earlier has been processed. Replies of other types
        // received meanwhile are thrown away.
        peer.send("{\"content_type\":\"ping\",\"source_channel\":\"" + peer.queue + "\",\"key\":\"sync\"}");
        while (!peer.receive().getString("content_type").equals("ping_reply")) ;
    }

    String new_doubt(String notification_id, long created_at) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        return "{\"message_type\":\"New Doubt\",\"doubt_id\":" + id + ",\"user_id\":1,\"title\":\"Newton\",\"description\":\"Third law\","
                + "\"session_id\":\"s1\",\"attachment_url\":\"\",\"user_name\":\"Asha Rao\",\"cat_id\":2,\"cat_name\":\"JEE Main\","
                + "\"notification_id\":\"" + notification_id + "\",\"created_at\":\"" + utc.format(new Date(created_at)) + "\"}";
    }

    @Test
    public void aTutorAcceptsANewQuestionFromThePopupAndTheChatOpensOnTheStudentsConfirm() throws Exception {
        peer.send(new_doubt("nd" + id, System.currentTimeMillis()));
        waitFor("the alert", () -> notifications.getActiveNotifications().length == 1);
        Notification alert = shadowOf(notifications).getNotification("Newton", id);
        assertEquals("1 New question posted by Asha Rao", shadowOf(alert).getContentTitle().toString());
        // A repeat of the same notification_id, and one created seven hours earlier (7 * 3600 *
        // 1000 = 25,200,000 ms), must add neither a second notification nor a second popup.
        peer.send(new_doubt("nd" + id, System.currentTimeMillis()));
        peer.send(new_doubt("stale" + id, System.currentTimeMillis() - 7 * 3600 * 1000L));
        handled();
        // The popup is added through the service's WindowManager, so its views are read from that
        // manager's shadow.
        ShadowWindowManagerImpl windows = Shadow.extract(peer.service.get().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        assertEquals(1, notifications.getActiveNotifications().length);

        View popup = windows.getViews().get(0);
        assertEquals("1 new question posted by Asha Rao", ((TextView) popup.findViewById(R.id.textView1)).getText().toString());
        popup.findViewById(R.id.accept).performClick();
        // Accepting from the popup must cancel the notification and remove the popup window, then
        // start DoubtActivity with the intent read next.
        assertEquals(0, notifications.getActiveNotifications().length);
        assertTrue(windows.getViews().isEmpty());
        Intent open = shadowOf(app).getNextStartedActivity();
        DoubtActivity doubt = Robolectric.buildActivity(DoubtActivity.class, open).setup().get();
        assertEquals("Newton", ((TextView) doubt.findViewById(R.id.qn_title)).getText().toString());
        assertTrue(((TextView) doubt.findViewById(R.id.qn_details)).getText().toString().startsWith("Posted by Asha Rao in JEE Main"));
        doubt.findViewById(R.id.accept).performClick();
        // The accept reaches the server asynchronously, so the test polls for an accept whose
        // path_id is this id. Its tutor_channel must equal this installation's id.
        waitFor("the accept on the server", () -> find(server().getJSONArray("accepts"), "path_id", "" + id) != null);
        assertEquals(Installation.id(app), find(server().getJSONArray("accepts"), "path_id", "" + id).getString("tutor_channel"));

        // The confirm names the peer's queue as user_channel. The app must answer with its own
        // installation id as user_channel and open ChatActivity with the peer's queue on the
        // Doubt.
        peer.send("{\"message_type\":\"connect_confirmed\",\"doubt_id\":" + id + ",\"user_channel\":\"" + peer.queue + "\"}");
        JSONObject confirmed = peer.receive();
        assertEquals("connect_confirmed", confirmed.getString("message_type"));
        assertEquals(Installation.id(app), confirmed.getString("user_channel"));
        Intent chat = started(doubt, ChatActivity.class);
        assertEquals(peer.queue, ((Doubt) chat.getBundleExtra("extra").getSerializable("doubt")).getUser_channel());
    }

    @Test
    public void theServiceAnswersAlertsAndSendsEveryOtherMessageType() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("gallatia.in.live_check"));
        // A text that is not JSON comes first; every later message must still be handled. A
        // session_connected while busy is answered with user_busy, and a check_live must produce
        // exactly one broadcast.
        peer.send("not json");
        peer.send("{\"message_type\":\"session_connected\",\"doubt_id\":" + id + ",\"user_channel\":\"" + peer.queue
                + "\",\"tutor_name\":\"Tara\",\"session_id\":\"s1\",\"tutor_id\":7}");
        JSONObject busy = peer.receive();
        assertEquals("user_busy", busy.getString("content_type"));
        assertEquals(id, busy.getInt("doubt_id"));
        peer.send("{\"content_type\":\"check_live\"}");
        peer.send("{\"content_type\":\"invoice\",\"doubt_session_id\":" + id + ",\"charge\":\"30\",\"session_id\":\"s1\"}");
        // Counts 1, 2 and 3 go to doubt id + 1. Afterwards the stored d-<id> value must read 2,
        // and the third alert must carry no vibration pattern.
        for (int i = 0; i < 3; i++) peer.send("{\"message_type\":\"i_can_ans\",\"doubt_id\":" + (id + 1) + ",\"tutor_count\":" + (i + 1) + "}");
        // A different doubt id checks that each question gets its own notification and its own
        // link.
        peer.send("{\"message_type\":\"i_can_ans\",\"doubt_id\":" + (id + 3) + ",\"tutor_count\":1}");
        peer.send("{\"notification_id\":" + (id + 2) + ",\"msg\":\"New offer\",\"target_url\":\"http://m.app-host.example/offers\"}");
        handled();
        assertEquals(1, broadcasts.size());
        assertTrue(shadowOf(shadowOf(notifications).getNotification(id)).getBigText().toString().contains("charged Rs.30"));
        waitFor("the invoice log", () -> find(server().getJSONArray("logs"), "message", "Invoice recieved") != null);
        Notification accepted = shadowOf(notifications).getNotification(id + 1);
        assertEquals("3 tutors have accepted your question.", shadowOf(accepted).getContentText().toString());
        assertNull("only the first two vibrate", accepted.vibrate);
        assertEquals(2, SharedPref.get_int(app, "d-" + (id + 1)));
        assertTrue("each question opens its own page", shadowOf(accepted.contentIntent).getSavedIntent().getStringExtra("link").contains("/doubts/" + (id + 1) + "?"));
        Notification plain = shadowOf(notifications).getNotification(id + 2);
        assertEquals("http://m.app-host.example/offers", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("link"));

        Bundle plain_data = new Bundle();
        plain_data.putString("to_channel", peer.queue);
        plain_data.putString("msg_data", "{\"content_type\":\"note\"}");
        // Handler codes 3 and 5 must each publish msg_data to to_channel, where the peer receives
        // it.
        for (int what : new int[]{3, 5}) {
            android.os.Message msg = android.os.Message.obtain(null, what);
            msg.setData(plain_data);
            RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
            assertEquals("note", peer.receive().getString("content_type"));
        }
        spm.lib.Message chat = new spm.lib.Message();
        chat.setQueue_id(peer.queue);
        chat.setMsg("by broadcast");
        // Sent with a receiver permission, so only receivers holding C2D_MESSAGE get it. The peer
        // reads the chat text under content.message.
        app.sendBroadcast(new Intent(RabbitmqListencerService.ACTION_STRING_MSG).putExtra("msg_type", 2).putExtra("content", chat.msg_to_user()),
                clear.my.doubts.Manifest.permission.C2D_MESSAGE);
        assertEquals("by broadcast", peer.receive().getJSONObject("content").getString("message"));
    }

    static void broker_app(String command) throws Exception {
        // Runs rabbitmqctl on the test machine and fails on a nonzero exit. stop_app and start_app
        // stop and start the broker application without stopping its node.
        assertEquals(0, new ProcessBuilder("rabbitmqctl", "-q", command).inheritIO().start().waitFor());
    }

    @Test
    public void theServiceReconnectsAndWhatWasSentWhileTheBrokerWasDownArrives() throws Exception {
        String queue = "offline-" + id;
        // Declared durable before the broker stops, so the queue survives the restart.
        peer.channel.queueDeclare(queue, true, false, false, null);
        // connected[0] tracks whether the service currently holds its broker connection.
        boolean[] connected = connection(true);
        broker_app("stop_app");
        try {
            waitFor("the lost connection", () -> !connected[0]);
            Bundle data = new Bundle();
            data.putString("to_channel", queue);
            for (String text : new String[]{"{\"content_type\":\"typing\"}", "{\"content_type\":\"kept\"}"}) {
                data.putString("msg_data", text);
                android.os.Message msg = android.os.Message.obtain(null, 3);
                // Each message gets its own copy, because the loop keeps changing data and the
                // handler may read the bundle later.
                msg.setData(new Bundle(data));
                RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
            }
            // Runs the queued main-looper work so that both messages are handled while the broker
            // is still down.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            // In finally, so that a failed wait still restarts the broker for the tests that
            // follow.
            broker_app("start_app");
        }
        waitFor("the new connection", () -> connected[0]);
        Channel after = broker();
        assertEquals("kept", receive(after, queue).getString("content_type"));
        // basicGet returns null on an empty queue, which shows the typing notice was dropped
        // rather than queued.
        assertNull("a typing notice is not kept", after.basicGet(queue, true));
        after.queueDelete(queue);
        after.getConnection().close();
    }

    @Test
    public void theBootBroadcastStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The shadow application records the boot receiver's startService call rather than running
        // the service.
        assertEquals(RabbitmqListencerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushNotificationsShowOnceAndOpenTheirLink() throws Exception {
        // Two pushes share notification_id id. The second must be dropped as already shown, so
        // that id keeps the first text and its picture. Together with the two i_can_ans pushes,
        // that makes three notifications.
        String[] pushes = {"{\"notification_id\":" + id + ",\"msg\":\"New offer\",\"target_url\":\"http://m.app-host.example/offers\","
                + "\"image_url\":\"http://m.app-host.example/files/picture.png\"}",
                "{\"notification_id\":" + id + ",\"msg\":\"Repeated\",\"target_url\":\"http://m.app-host.example/offers\"}",
                "{\"message_type\":\"i_can_ans\",\"doubt_id\":" + (id + 1) + ",\"tutor_count\":1}",
                "{\"message_type\":\"i_can_ans\",\"doubt_id\":" + (id + 2) + ",\"tutor_count\":1}"};
        for (String push : pushes) {
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", push);
            // Each push runs on a fresh service instance, so a repeat has to be caught by stored
            // state, not by fields of one instance.
            Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        }
        waitFor("the pushes", () -> notifications.getActiveNotifications().length == 3);
        Notification offer = shadowOf(notifications).getNotification(id);
        assertEquals("New offer", shadowOf(offer).getContentText().toString());
        assertNotNull(offer.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("http://m.app-host.example/offers", shadowOf(offer.contentIntent).getSavedIntent().getStringExtra("link"));
        Notification accepted = shadowOf(notifications).getNotification(id + 1);
        assertEquals("1 tutor has accepted your question", shadowOf(accepted).getContentText().toString());
        assertTrue(shadowOf(accepted.contentIntent).getSavedIntent().getStringExtra("link").contains("/doubts/" + (id + 1) + "?"));
    }
}
