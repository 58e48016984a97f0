package spm.activities;

import android.support.v7.app.AppCompatActivity;

public class ChatActivity extends AppCompatActivity {
    public static final String RABBIT_NEW_MSG = "new_msg";
    public static final String RABBIT_TYPING = "typing";
    public static final String RABBIT_MSG_DELIVERED = "msg_delivered";
    public static final String RABBIT_CLOSE_SESSION = "close_session";
    public static final String TUTOR_NEW_MSG_INTENT = "gallatia.in.tutor_new_msg";
    public static final String TUTOR_NEW_HB_INTENT = "gallatia.in.tutor_new_hb";
}
