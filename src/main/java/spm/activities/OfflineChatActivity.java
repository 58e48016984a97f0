package spm.activities;

/**
 * The chat screen for a question whose live session is over: each message sent is an offline reply,
 * kept on the server and sent to the question's user channel.
 */
public class OfflineChatActivity extends ChatActivity {
    @Override
    protected boolean offline() {
        return true;
    }
}
