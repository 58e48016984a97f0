package clear.my.doubts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import gallatia.rabbitmq.BrokerParameters;
import gallatia.rabbitmq.Installation;
import gallatia.rabbitmq.RabbitmqListencerService;

/** Test helpers: waiting on the app's threads, and reading the stand-ins (server and broker). */
public class Stand {

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Whether the latest alert dialog's message holds the text. */
    public static boolean alertSays(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
    }

    /** What the server's stand-in has kept. */
    public static JSONObject server() throws Exception {
        return read(new URL("http://m.app-host.example/_state").openConnection());
    }

    /** How many times the server's stand-in was asked for a path over plain http. */
    public static int plain(String path) throws Exception {
        JSONArray paths = server().getJSONArray("cleartext");
        int count = 0;
        for (int i = 0; i < paths.length(); i++) if (paths.getString(i).equals(path)) count++;
        return count;
    }

    /** Posts JSON to the server's stand-in, as the server's own pages would. */
    public static JSONObject post(String url, String json) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        return read(connection);
    }

    static JSONObject read(URLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    public static Channel broker() throws Exception {
        return BrokerParameters.connectionFactory().newConnection().createChannel();
    }

    /** Starts the app's broker service and waits until it consumes the device's queue. */
    public static ServiceController<RabbitmqListencerService> listening() throws Exception {
        ServiceController<RabbitmqListencerService> service = Robolectric.buildService(RabbitmqListencerService.class).create();
        Connection connection = BrokerParameters.connectionFactory().newConnection();
        String queue = Installation.id(RuntimeEnvironment.getApplication());
        waitFor("the service on the broker", () -> {
            try {
                return connection.createChannel().queueDeclarePassive(queue).getConsumerCount() > 0;
            } catch (Exception absent) {
                return false;
            }
        });
        connection.close();
        return service;
    }

    /** Follows the broker service's "gallatia.user.connection_state" broadcasts: [0] is the last one told. */
    public static boolean[] connection(boolean initial) {
        boolean[] connected = {initial};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] = intent.getBooleanExtra("connected", false);
            }
        }, new IntentFilter("gallatia.user.connection_state"));
        return connected;
    }

    /** The app's broker service up, and a peer's app on the broker with a queue of its own. */
    public static class Peer extends ExternalResource {
        public ServiceController<RabbitmqListencerService> service;
        public Channel channel;
        public String queue;

        @Override
        protected void before() throws Throwable {
            service = listening();
            channel = broker();
            queue = channel.queueDeclare().getQueue();
        }

        @Override
        protected void after() {
            service.destroy();
            channel.getConnection().abort();
        }

        /** Publishes to the device's queue. */
        public void send(String json) throws Exception {
            Stand.send(channel, json);
        }

        /** The next message the peer gets. */
        public JSONObject receive() throws Exception {
            return Stand.receive(channel, queue);
        }
    }

    /** Publishes to the device's queue, as the server or a tutor's app does. */
    public static void send(Channel channel, String json) throws Exception {
        channel.basicPublish("", Installation.id(RuntimeEnvironment.getApplication()), null, json.getBytes("UTF-8"));
    }

    /** The next message on a queue of the broker, as JSON. */
    public static JSONObject receive(Channel channel, String queue) throws Exception {
        GetResponse[] got = new GetResponse[1];
        waitFor("a message on " + queue, () -> (got[0] = channel.basicGet(queue, true)) != null);
        return new JSONObject(new String(got[0].getBody(), "UTF-8"));
    }
}
