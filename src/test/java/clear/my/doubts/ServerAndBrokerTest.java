/*
 * Drives the app's broker listener service and its background jobs against a live broker and HTTP
 * server, then checks what reaches each end. The first test stores a category list and a chosen
 * exam, starts the service, and pings the device through its own queue and through the exam's
 * exchange. Each reply is read back from a private reply queue. The second test queues four kinds
 * of work through the app's job manager and polls the server's kept state until each record shows
 * up.
 */
package clear.my.doubts;

import static clear.my.doubts.Stand.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.birbit.android.jobqueue.JobManager;
import com.rabbitmq.client.Channel;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import gallatia.in.Analytics;
import gallatia.rabbitmq.Installation;
import gallatia.rabbitmq.RabbitMQConsumer;
import gallatia.rabbitmq.RabbitmqListencerService;
import spm.lib.BgClose;
import spm.lib.MarkAccepted;
import spm.lib.Message;
import spm.lib.SharedPref;

@RunWith(AppTestRunner.class)
public class ServerAndBrokerTest {

    @Test
    public void theServiceConnectsToTheBrokerAndItsMessagesReachTheCallback() throws Exception {
        // last_state is static, so it keeps its value across tests in the same JVM; it is cleared
        // by reflection before the service is created.
        Field last_state = RabbitMQConsumer.class.getDeclaredField("last_state");
        last_state.setAccessible(true);
        last_state.set(null, false); // a fresh process
        Application app = RuntimeEnvironment.getApplication();
        // The exam with id 2 is the one the test later reaches through the "jeemain" exchange.
        SharedPref.store_string(app, "category_list", "{\"cats\":[{\"id\":2,\"name\":\"JEE Main\"}]}");
        SharedPref.store_int(app, "preparingfor_id", 2);
        // The receiver is registered before the service is created, so the first connection
        // broadcast cannot be missed.
        boolean[] connected = connection(false);
        ServiceController<RabbitmqListencerService> service = Robolectric.buildService(RabbitmqListencerService.class).create();
        try {
            waitFor("the connected broadcast", () -> connected[0]);
            Channel channel = broker();
            // A no-argument queueDeclare makes a server-named, exclusive, auto-deleted queue, so
            // replies from other runs never land here.
            String reply_queue = channel.queueDeclare().getQueue();
            // The default exchange "" routes by queue name, and the device's queue is named after
            // Installation.id.
            channel.basicPublish("", Installation.id(app), null,
                    ("{\"content_type\":\"ping\",\"source_channel\":\"" + reply_queue + "\",\"key\":\"k1\"}").getBytes());
            JSONObject reply = receive(channel, reply_queue);
            assertEquals("ping_reply", reply.getString("content_type"));
            assertEquals("k1", reply.getString("key"));
            assertEquals(Installation.id(app), reply.getString("from"));
            // The assertion expects the service to have bound the device's queue to the exchange
            // for the stored exam.
            channel.basicPublish("jeemain", "jeemain", null, ("{\"content_type\":\"ping\",\"source_channel\":\"" + reply_queue + "\",\"key\":\"exam\"}").getBytes());
            assertEquals("the exam's exchange reaches the device", "exam", receive(channel, reply_queue).getString("key"));
            channel.getConnection().close();
        } finally {
            // Destroying the service in finally stops its broker connection even when an assertion
            // fails.
            service.destroy();
        }
    }

    @Test
    public void theBackgroundJobsReachTheServerOverHttps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives a per-run id between 1000 and 1000999, so records left on the server by earlier
        // runs do not match. For example, a clock ending in 123456 gives 124456.
        int doubt_id = (int) (System.currentTimeMillis() % 1000000) + 1000;
        String log = "log नमस्ते " + doubt_id;
        SharedPref.add_job(app, doubt_id, "Student", log, 5L, 1, "s1");
        JobManager jobs = Analytics.getInstance().getJobManager();
        jobs.addJobInBackground(new BgClose(doubt_id, 7, 4, "साफ़", 65, 1, "s1"));
        jobs.addJobInBackground(new MarkAccepted(doubt_id, "tutor-channel", 7, "s1"));
        Message message = new Message();
        message.setDoubt_id(doubt_id);
        message.setMsg("hello नमस्ते");
        message.save_to_server(app, jobs);

        waitFor("the log", () -> find(server().getJSONArray("logs"), "message", log) != null);
        waitFor("the close", () -> find(server().getJSONArray("closes"), "path_id", "" + doubt_id) != null);
        // Looked up again because the waitFor lambda cannot hand back the record it found.
        JSONObject close = find(server().getJSONArray("closes"), "path_id", "" + doubt_id);
        assertEquals(4, close.getInt("user_rating"));
        assertEquals(65, close.getInt("session_duration"));
        assertEquals("साफ़", close.getString("user_review"));
        waitFor("the accept at the question's own path", () -> find(server().getJSONArray("accepts"), "path_id", "" + doubt_id) != null);
        waitFor("the message", () -> {
            JSONArray messages = server().getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject kept = messages.getJSONObject(i).getJSONObject("message");
                if (kept.getInt("doubt_id") == doubt_id && kept.getString("message").equals("hello नमस्ते")) return true;
            }
            return false;
        });
    }

    /**
     * Returns the first element whose field, read with optString, equals value, or null if none
     * does. Because optString turns numbers into strings, "" + doubt_id also matches a numeric
     * path_id.
     */
    public static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) return array.getJSONObject(i);
        }
        return null;
    }
}
