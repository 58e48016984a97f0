package spm.lib;

/** Publishes a chat message that the broker could not take earlier, to its own queue_id. */
public class PostMessage extends PostPlainMessage {

    private static final long serialVersionUID = 1;

    public PostMessage(String msg) {
        super(Message.fromJson(msg, true).getQueue_id(), msg);
    }
}
