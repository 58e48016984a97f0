package clear.my.doubts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import gallatia.rabbitmq.BrokerParameters;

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

    /** What the server's stand-in has kept. */
    public static JSONObject server() throws Exception {
        return read(new URL("http://m.app-host.example/_state").openConnection());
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

    /** The next message on a queue of the broker, as JSON. */
    public static JSONObject receive(Channel channel, String queue) throws Exception {
        GetResponse[] got = new GetResponse[1];
        waitFor("a message on " + queue, () -> (got[0] = channel.basicGet(queue, true)) != null);
        return new JSONObject(new String(got[0].getBody(), "UTF-8"));
    }
}
