/*
 * Android service that owns the RabbitMQ consumer for this installation's queue and routes
 * outgoing messages to it. onCreate registers a permission-guarded broadcast receiver and builds
 * the consumer, subscribed to the user's channel from CatHelper. It then starts the consumer and
 * installs a static Handler that other components use to send, post or stop. onDestroy unregisters
 * the receiver and stops the consumer.
 */
package gallatia.rabbitmq;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import clear.my.doubts.Manifest;
import spm.lib.CatHelper;

public class RabbitmqListencerService extends Service {
    private RabbitMQConsumer rabbitConsumer;
    private static final String TAG = "MWSERVICE";


    public static String ACTION_STRING_MSG = "gallatia.in.sendmessage";

    public static Handler mMyServiceHandler = null;

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        if (serviceReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STRING_MSG);
            // Only senders holding the C2D_MESSAGE permission can deliver ACTION_STRING_MSG
            // broadcasts to this receiver.
            registerReceiver(serviceReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
        }
        CatHelper ch = new CatHelper(getApplicationContext());
        String[] sub_channels = {ch.user_sub_channel()};
        // The queue name comes from Installation.id, so each installation consumes its own durable
        // queue.
        String queue_name = Installation.id(this);
        System.out.println("SUB " + sub_channels.length);
        rabbitConsumer = new RabbitMQConsumer(queue_name, new AlertReceivedCallback(this), sub_channels, this.getApplicationContext());
        rabbitConsumer.start();
        message_handler();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and reconnects.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Not bindable; clients reach the service through the static handler or the broadcast.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
        }
        rabbitConsumer.stop();

    }

    public void message_handler() {
        // The Handler is replaced on each onCreate and dispatches on what. 0 stops the service
        // with a toast, and 1 sends msg.obj to the bundle's user_channel. 3 and 5 both send plain
        // msg_data to to_channel, and 4 posts the "content" JSON. Other values are ignored.
        mMyServiceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String user_channel;
                switch (msg.what) {
                    case 0:
                        // stopSelf leads to onDestroy, which unregisters the receiver and stops
                        // the consumer.
                        stopSelf();
                        Toast toast_off = Toast.makeText(getApplicationContext(), "You are offline now.", Toast.LENGTH_LONG);
                        toast_off.show();
                        break;
                    case 1:
                        Bundle bun = msg.getData();
                        user_channel = bun.getString("user_channel");
                        rabbitConsumer.accept_doubt(user_channel, msg.obj.toString());
                        break;
                    case 3:
                        Bundle bundd = msg.getData();
                        String to_channel = bundd.getString("to_channel");
                        String msg_data = bundd.getString("msg_data");
                        rabbitConsumer.sendPlain(to_channel, msg_data);
                        break;
                    case 4:
                        String msg_c = msg.getData().getString("content");
                        rabbitConsumer.post_message(msg_c);

                        break;
                    case 5:
                        Bundle bundl = msg.getData();
                        String to_channell = bundl.getString("to_channel");
                        String msg_datal = bundl.getString("msg_data");
                        rabbitConsumer.sendPlain(to_channell, msg_datal);
                        break;


                }
            }
        };

    }


    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing msg_type defaults to 0, which matches no case; only type 2 posts content.
            int what = intent.getIntExtra("msg_type", 0);

            switch (what) {
                case 2:
                    System.out.println("sending " + intent.getStringExtra("content"));
                    rabbitConsumer.post_message(intent.getStringExtra("content"));
                    break;


            }

        }
    };
}
