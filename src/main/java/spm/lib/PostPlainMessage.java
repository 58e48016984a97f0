package spm.lib;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.MessageProperties;

import gallatia.rabbitmq.BrokerParameters;

/**
 * Publishes a text to a queue that the broker could not take earlier, over a connection of its own.
 * It is persisted and reruns after a throw, like LogSync.
 */
public class PostPlainMessage extends Job {

    private static final long serialVersionUID = 1;

    private String queue;
    private String text;

    public PostPlainMessage(String queue, String text) {
        super(new Params(1).requireNetwork().persist());
        this.queue = queue;
        this.text = text;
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
        Connection connection = BrokerParameters.connectionFactory().newConnection();
        try {
            Channel channel = connection.createChannel();
            channel.basicPublish("", queue, MessageProperties.PERSISTENT_TEXT_PLAIN, text.getBytes());
        } finally {
            connection.close();
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // the broker may be down for a while: try again every two seconds
        RetryConstraint retry = new RetryConstraint(true);
        retry.setNewDelayInMs(2000L);
        return retry;
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
    }
}
