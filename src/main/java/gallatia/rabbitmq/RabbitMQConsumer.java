/*
 * Keeps a RabbitMQ consumer connected in a retry loop and hands each message body to a callback on
 * the thread that created the object. start launches a thread running connectToRabbitMQ, which
 * declares the exchanges and the durable queue, binds them, then blocks while consume runs on a
 * single-thread executor. Any failure closes the channel and connection, waits two seconds and
 * reconnects, until stop clears running. The publish methods send persistent text through the
 * default exchange; on failure they queue a background job instead.
 */
package gallatia.rabbitmq;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import gallatia.in.Analytics;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.QueueingConsumer;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import spm.lib.Message;
import spm.lib.PostMessage;
import spm.lib.PostPlainMessage;

public class RabbitMQConsumer {
    private final static String TAG = "Rabbit";
    private BlockingDeque blocking_queue = new LinkedBlockingDeque();
    private Handler messageRecieveHandler;
    private final String exchange_fanout = "gallatia";
    private String[] exchange_direct = new String[]{"gallatia.cafinal"};

    private IRabbitMQConsumerCallback callback;
    private ExecutorService executorService;
    private Connection connection;
    private Channel channel;
    private String queue;
    private String consumerTag;
    private volatile boolean running = false;
    /**
     * Static, so the last reported state is shared by every instance in the process and a
     * broadcast goes out only when it flips.
     */
    private static boolean last_state;

    private QueueingConsumer queueingConsumer;
    /**
     * Holds the body of the latest delivery; each new message overwrites it.
     */
    private byte[] message;

    Context mContext;


    /**
     * new Handler() binds to the calling thread's Looper, so the constructor must run on such a
     * thread; callback.messageReceived runs there. The consumer tag reuses the queue name.
     */
    public RabbitMQConsumer(String queue, IRabbitMQConsumerCallback callback, String[] exchng_topic, Context ctx) {
        this.callback = callback;
        this.queue = queue;
        this.mContext = ctx;
        consumerTag = queue;
        exchange_direct = exchng_topic;
        executorService = Executors.newSingleThreadExecutor();
        messageRecieveHandler = new Handler();

    }


    /**
     * Because last_state starts false, a disconnect before any successful connection is never
     * broadcast.
     */
    public void broadcast_connection_state(boolean isConnected) {
        if (isConnected != last_state) {
            last_state = isConnected;
            Intent broadcast = new Intent();
            broadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            broadcast.setAction("gallatia.user.connection_state");
            broadcast.putExtra("connected", isConnected);
            mContext.sendBroadcast(broadcast);
        }
    }

    public void start() {
        running = true;
        Thread thread = new Thread() {
            public void run() {
                connectToRabbitMQ();
            }
        };
        thread.start();
    }


    /**
     * The empty exchange name routes by queue name. If channel is still null or publishing fails,
     * the catch hands the message to a PostPlainMessage job.
     */
    public void accept_doubt(String user_channel, String message) {
        try {
            channel.basicPublish("", user_channel, MessageProperties.PERSISTENT_TEXT_PLAIN, message.getBytes());
            System.out.println("Sam posting................... " + user_channel);
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.getInstance().getJobManager().addJobInBackground(new PostPlainMessage(user_channel, message));
        }
    }

    /**
     * The JSON is parsed only to find the target queue. A parse failure also falls through to the
     * PostMessage background job.
     */
    public void post_message(String msg_) {
        try {
            Message m = Message.fromJson(msg_, true);
            channel.basicPublish("", m.getQueue_id(), MessageProperties.PERSISTENT_TEXT_PLAIN, msg_.getBytes());
            System.out.println("Publishing " + msg_);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ADDING TO BACKGROUND");
            Analytics.getInstance().getJobManager().addJobInBackground(new PostMessage(msg_));
        }
    }


    /**
     * A null plain fails at getBytes and is silently dropped. Failed "typing" messages are also
     * dropped instead of retried, since they are transient.
     */
    public void sendPlain(String queue_id, String plain) {
        try {
            channel.basicPublish("", queue_id, MessageProperties.PERSISTENT_TEXT_PLAIN, plain.getBytes());
        } catch (Exception e) {
            if (plain == null) return;
            if (plain.contains("typing"))
                return;
            Analytics.getInstance().getJobManager().addJobInBackground(new PostPlainMessage(queue_id, plain));

        }

    }

    private void connectToRabbitMQ() {
        while (running) {
            try {
                ConnectionFactory connectionFactory = BrokerParameters.connectionFactory();

                connection = connectionFactory.newConnection();
                channel = connection.createChannel();
                // Durable fanout exchange whose binding receives every message published to it.
                channel.exchangeDeclare(exchange_fanout, "fanout", true);
                // Null entries are skipped. Names are lowercased here and again when binding, so
                // the declared and bound names match.
                for (String i : exchange_direct) {
                    if (i != null) {
                        i = i.toLowerCase();
                        channel.exchangeDeclare(i, "direct", true);
                    }
                }

                // Durable, non-exclusive, not auto-deleted queue named per installation.
                channel.queueDeclare(queue, true, false, false, null);

                queueingConsumer = new QueueingConsumer(channel);
                // autoAck is false, so each delivery stays unacknowledged until consume calls
                // basicAck.
                channel.basicConsume(queue, false, consumerTag, queueingConsumer);
                for (String i : exchange_direct) {
                    if (i == null) continue;
                    i = i.toLowerCase();
                    channel.queueBind(queue, i, i);
                }
                channel.queueBind(queue, exchange_fanout, "");
                Log.v(TAG, "connected to broker " + queue);
                broadcast_connection_state(true);
                Callable<Integer> callable = new Callable<Integer>() {
                    public Integer call() throws Exception {
                        return consume();

                    }
                };
                Future<Integer> future = executorService.submit(callable);
                // Blocks this thread until consume returns or throws. A thrown error arrives
                // wrapped in ExecutionException, reaching the catch and triggering a reconnect.
                int x = future.get();
                Log.v(TAG, String.format("%d messages were recieved", x));

            } catch (Exception e) {
                Log.e(TAG, "\n\n***** unable to reach broker *****\n\n", e);
                try {
                    if (channel != null && channel.isOpen()) {
                        channel.close();
                    }
                    if (connection != null && connection.isOpen()) {

                        connection.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    // Two-second pause before reporting the disconnect and retrying the loop.
                    Thread.sleep(2000);
                    broadcast_connection_state(false);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    int consume() throws Exception {
        int count = 0;
        while (running) {
            Log.v(TAG, "waiting for message here 2...");
            // Blocks until a message arrives. It throws when the connection shuts down, ending
            // consume exceptionally.
            QueueingConsumer.Delivery delivery = queueingConsumer.nextDelivery();
            message = delivery.getBody();
            count++;
            Log.v(TAG, String.format("message recieved\t[%d] --  %s", count, new String(message)));
            // A fresh final copy for the Runnable, because the message field is overwritten by the
            // next delivery before the posted callback may run.
            final byte[] tmp = delivery.getBody();
            messageRecieveHandler.post(
                    new Runnable() {
                        public void run() {
                            callback.messageReceived(tmp);
                        }
                    });

            // The ack is sent once the callback is posted, not after it runs. A failure inside the
            // callback does not cause redelivery.
            channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
            Log.v(TAG, "ack sent");
        }
        return count;
    }

    /**
     * Clearing running lets both loops exit. Closing the connection breaks the blocking
     * nextDelivery call so consume actually returns.
     */
    public void stop() {
        running = false;
        if (connection != null)
            try {
                channel.close();
                connection.close();

            } catch (Exception ignored) {
            }
        executorService.shutdown();
    }

}
