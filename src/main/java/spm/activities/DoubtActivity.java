/*
 * Shows a question offered to a tutor, built from the launching intent's extras, and lets the
 * tutor accept it. Accepting queues a MarkAccepted job carrying this installation's id and locks
 * the button. When a session-confirmed broadcast for the same doubt id arrives, open_chat sends a
 * connect_confirmed message to the student's channel through the chat service and replaces this
 * screen with ChatActivity.
 */
package spm.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import gallatia.in.Analytics;
import gallatia.rabbitmq.Installation;

import clear.my.doubts.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import spm.lib.Doubt;
import spm.lib.MarkAccepted;
import spm.lib.SharedPref;

/**
 * A tutor looks at a new question and accepts it; once the student confirms, the chat opens.
 */
public class DoubtActivity extends AppCompatActivity {
    /**
     * Filled from the intent here and later handed to ChatActivity. It gets a user channel but
     * never a tutor channel, which is what makes ChatActivity treat this device as the tutor side.
     */
    final Doubt doubt = new Doubt();
    BroadcastReceiver confirmed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doubt);
        setTitle("NEW QUESTION");
        Intent intent = getIntent();
        // A missing id reads as 0, and the title then falls back to "Question #0".
        doubt.setDoubt_id(intent.getIntExtra("doubt_id", 0));
        doubt.setQn_title(intent.hasExtra("qn_title") ? intent.getStringExtra("qn_title") : "Question #" + doubt.getDoubt_id());
        doubt.setQn_description(intent.getStringExtra("qn_desc"));
        doubt.setUser_name(intent.getStringExtra("posted_by"));
        doubt.setUser_id(intent.getIntExtra("user_id", 0));
        doubt.setSession_id(intent.getStringExtra("session_id"));
        // The tutor id comes from this device's stored profile, not from the intent.
        doubt.setTutor_id(SharedPref.get_int(getApplicationContext(), "tutor_id"));
        ((TextView) findViewById(R.id.qn_title)).setText(doubt.getQn_title());
        ((TextView) findViewById(R.id.qn_description)).setText(doubt.getQn_description());
        // The details line is filled only when a poster name was sent; a missing created_at shows
        // as the epoch.
        if (doubt.getUser_name() != null) {
            ((TextView) findViewById(R.id.qn_details)).setText("Posted by " + doubt.getUser_name() + " in "
                    + intent.getStringExtra("cat_name") + ", " + new Date(intent.getLongExtra("created_at", 0)));
        }
        final Button accept = (Button) findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().getJobManager().addJobInBackground(new MarkAccepted(doubt.getDoubt_id(),
                        Installation.id(getApplicationContext()), doubt.getTutor_id(), doubt.getSession_id()));
                // Disabled so repeated taps can't queue the job more than once.
                accept.setEnabled(false);
                accept.setText("WAITING FOR THE STUDENT…");
            }
        });
        confirmed = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The same action serves every question, so confirmations for other doubt ids are
                // ignored.
                if (intent.getIntExtra("doubt_id", 0) == doubt.getDoubt_id()) open_chat(intent.getStringExtra("user_channel"));
            }
        };
        registerReceiver(confirmed, new IntentFilter("gallatia.in.session_confirmed"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(confirmed);
        super.onDestroy();
    }

    /** Confirms to the student's channel, as WaitingActivity.send_connect_confirmed does, and opens the chat. */
    void open_chat(String student_channel) {
        try {
            JSONObject confirm = new JSONObject();
            confirm.put("message_type", "connect_confirmed");
            confirm.put("doubt_id", doubt.getDoubt_id());
            confirm.put("user_channel", Installation.id(getApplicationContext()));
            confirm.put("tutor_name", SharedPref.get_string(getApplicationContext(), "user_name"));
            Bundle data = new Bundle();
            data.putString("user_channel", student_channel);
            // Code 1 with the JSON as obj and the student's channel under "user_channel" as the
            // target. The JSON in turn names this installation's id, so the student learns which
            // channel to answer on.
            ChatActivity.to_service(1, confirm.toString(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the confirmation so ChatActivity addresses its messages to the student. An
        // empty attachment list is passed because ChatActivity reads one.
        doubt.setUser_channel(student_channel);
        Bundle extra = new Bundle();
        extra.putSerializable("doubt", doubt);
        extra.putSerializable("attachments", new ArrayList<>());
        startActivity(new Intent(this, ChatActivity.class).putExtra("extra", extra));
        // Removes this screen, so the back key from the chat doesn't reopen the accept view.
        finish();
    }
}
