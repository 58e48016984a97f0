/*
 * Runs one chat screen for a question. It reads the Doubt and its attachments from the launching
 * intent's "extra" bundle and shows them, together with text messages, in a RecyclerView. It talks
 * to the other party through RabbitmqListencerService's handler: chat text goes with code 4 and is
 * also queued on the job manager to be saved to the server, while typing, delivered and close
 * notices go with code 5. Incoming traffic arrives as broadcasts, which received() parses and
 * filters by doubt id. The side the user is on is inferred from whether the Doubt carries a tutor
 * channel.
 */
package spm.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import gallatia.holder.RecAttachment;
import gallatia.holder.RecText;
import gallatia.holder.SelfAttachment;
import gallatia.holder.SelfText;
import gallatia.in.Analytics;
import gallatia.rabbitmq.RabbitmqListencerService;

import clear.my.doubts.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import spm.lib.BgClose;
import spm.lib.Doubt;
import spm.lib.Message;
import spm.lib.SharedPref;
import spm.models.Attachment;

/**
 * The live chat about one question, between the student and the tutor who took it.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * content_type values in the JSON notices exchanged with the other party; received() branches
     * on them.
     */
    public static final String RABBIT_NEW_MSG = "new_msg";
    public static final String RABBIT_TYPING = "typing";
    public static final String RABBIT_MSG_DELIVERED = "msg_delivered";
    public static final String RABBIT_CLOSE_SESSION = "close_session";
    /**
     * Broadcast actions this screen listens for: a new message, or a heartbeat that marks the
     * other party online.
     */
    public static final String TUTOR_NEW_MSG_INTENT = "gallatia.in.tutor_new_msg";
    public static final String TUTOR_NEW_HB_INTENT = "gallatia.in.tutor_new_hb";

    Doubt doubt;
    /** The student's side holds the tutor's channel; the tutor's side talks to the user channel. */
    boolean student;
    String other_channel;
    String other_name;
    /**
     * Mixed list of Attachment and Message objects in display order. Attachments from the intent
     * come first, then messages as they are sent or received. ChatAdapter picks a layout from each
     * element's class.
     */
    final List<Object> rows = new ArrayList<>();
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    TextView status;
    /**
     * Session start, used to report the session length in seconds when the session is ended.
     */
    long started_at = System.currentTimeMillis();
    /**
     * Time of the last typing notice, used to throttle those notices to one every three seconds.
     */
    long typing_sent_at = 0;
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Bundle extra = getIntent().getBundleExtra("extra");
        doubt = (Doubt) extra.getSerializable("doubt");
        // A Doubt with a tutor channel means this device is the student's. DoubtActivity sets only
        // a user channel, so a chat opened from there takes the tutor side.
        student = doubt.getTutor_channel() != null;
        other_channel = student ? doubt.getTutor_channel() : doubt.getUser_channel();
        other_name = student ? doubt.getTutor_name() : doubt.getUser_name();
        // The launcher must supply an ArrayList of Attachment under "attachments". An empty list
        // is accepted, as DoubtActivity passes.
        rows.addAll((ArrayList<Attachment>) extra.getSerializable("attachments"));
        // Marks the user busy only for a live session, not for offline replies. The mark is
        // cleared again when the session closes from either side.
        if (!offline()) SharedPref.store_string(getApplicationContext(), "busy_since", new Date().toString());

        ((TextView) findViewById(R.id.chat_title)).setText(doubt.getQn_title());
        status = (TextView) findViewById(R.id.chat_with);
        status.setText(other_name);
        RecyclerView list = (RecyclerView) findViewById(R.id.messages);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter();
        list.setAdapter(adapter);

        final EditText text = (EditText) findViewById(R.id.chat_text);
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-empty text sends a notice, and at most once per 3000 ms. The first
                // keystroke always sends one; a keystroke 2500 ms later sends nothing, and one
                // 3100 ms after the first sends the next.
                if (s.length() > 0 && System.currentTimeMillis() - typing_sent_at > 3000) {
                    typing_sent_at = System.currentTimeMillis();
                    send_notice(RABBIT_TYPING, null);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored, but non-blank text is sent untrimmed.
                if (text.getText().toString().trim().isEmpty()) return;
                send(text.getText().toString());
                text.setText("");
            }
        });
        // Offline replies have no live session to end, so the end button is hidden.
        findViewById(R.id.end_btn).setVisibility(offline() ? View.GONE : View.VISIBLE);
        findViewById(R.id.end_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm_end();
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A heartbeat only updates the status line; any other action carries its JSON
                // under "msg_content".
                if (TUTOR_NEW_HB_INTENT.equals(intent.getAction())) status.setText(other_name + " - online");
                else received(intent.getStringExtra("msg_content"));
            }
        };
        IntentFilter filter = new IntentFilter(TUTOR_NEW_MSG_INTENT);
        filter.addAction(TUTOR_NEW_HB_INTENT);
        // Registered in onCreate and unregistered in onDestroy, so broadcasts that arrive while
        // the screen is stopped are still handled.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** Whether the messages sent here are offline replies. */
    protected boolean offline() {
        // OfflineChatActivity overrides this to return true. The value decides the busy mark,
        // whether the end button shows, and the offline flag on each sent message.
        return false;
    }

    /**
     * Shows the message at once, before any delivery, then hands its wire form to the service and
     * queues a server save on the shared job manager. The row is marked as self, so it uses the
     * self text layout, and its delivered tick stays hidden until a delivered notice matches its
     * msg_id.
     */
    void send(String text) {
        Message message = new Message();
        message.setDoubt_id(doubt.getDoubt_id());
        message.setSession_id(doubt.getSession_id());
        message.setUser_id(SharedPref.get_int(getApplicationContext(), "user_id"));
        message.setTutor_id(doubt.getTutor_id());
        message.setQueue_id(other_channel);
        message.setMsg(text);
        message.setMessage_type("text");
        message.setTime(System.currentTimeMillis());
        message.setSelf(true);
        message.setOffline(offline());
        rows.add(message);
        adapter.notifyDataSetChanged();
        Bundle data = new Bundle();
        // Code 4 with the text under "content" is the form this screen uses for chat text sent to
        // the service.
        data.putString("content", message.msg_to_user());
        to_service(4, null, data);
        message.save_to_server(getApplicationContext(), Analytics.getInstance().getJobManager());
    }

    /** A notice for the other side about this question: typing, delivered or closed. */
    void send_notice(String content_type, Long msg_id) {
        try {
            JSONObject notice = new JSONObject();
            notice.put("content_type", content_type);
            notice.put("doubt_id", doubt.getDoubt_id());
            // msg_id is null except on delivered notices. org.json's put with a null value removes
            // the key, so typing and close notices carry no msg_id.
            notice.put("msg_id", msg_id);
            Bundle data = new Bundle();
            data.putString("to_channel", other_channel);
            data.putString("msg_data", notice.toString());
            to_service(5, null, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Hands a message to RabbitmqListencerService's handler: what it is, its text (obj) and data. */
    static void to_service(int what, Object obj, Bundle data) {
        // Fully qualified because spm.lib.Message is imported under the same simple name.
        android.os.Message msg = new android.os.Message();
        msg.what = what;
        msg.obj = obj;
        msg.setData(data);
        // If the service has no handler set, the message is dropped silently, with no error and no
        // retry.
        if (RabbitmqListencerService.mMyServiceHandler != null) RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
    }

    /**
     * New messages are parsed first and then checked against this doubt's id. Every other type is
     * checked through its "doubt_id" field before it is handled, so notices for other questions
     * return without a redraw. Handled types end with a full redraw, and parse errors are only
     * logged.
     */
    void received(String content) {
        try {
            JSONObject json = new JSONObject(content);
            String type = json.getString("content_type");
            if (type.equals(RABBIT_NEW_MSG)) {
                Message message = Message.fromJson(content, false);
                if (message.getDoubt_id() != doubt.getDoubt_id()) return;
                rows.add(message);
                // Replaces any "is typing" text once the message arrives.
                status.setText(other_name);
                // Sends the message's id back to the sender; that notice is what makes their
                // delivered tick show.
                send_notice(RABBIT_MSG_DELIVERED, message.getMsg_id());
            } else if (json.getInt("doubt_id") != doubt.getDoubt_id()) {
                return;
            } else if (type.equals(RABBIT_TYPING)) {
                status.setText(other_name + " is typing…");
            } else if (type.equals(RABBIT_MSG_DELIVERED)) {
                for (Object row : rows) {
                    // Every row with the matching id is marked. If msg_id is absent, getLong
                    // throws on the first Message row and the catch below logs it, skipping the
                    // redraw.
                    if (row instanceof Message && ((Message) row).getMsg_id() == json.getLong("msg_id")) ((Message) row).setDelivered(true);
                }
            } else if (type.equals(RABBIT_CLOSE_SESSION)) {
                // A close from the other side ends the busy state here too. The dialog can't be
                // dismissed without OK, and OK returns home.
                SharedPref.store_string(getApplicationContext(), "busy_since", null);
                new AlertDialog.Builder(this).setTitle("Session closed").setMessage(other_name + " closed this session.")
                        .setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                go_home();
                            }
                        }).show();
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a star rating and a review before ending. On yes, the close notice goes to the
     * other party first, then a BgClose job records the rating, the review and the session length
     * in whole seconds; for example, 185400 ms since started_at gives 185. The busy mark is then
     * cleared and the app returns home. Answering no leaves the session running.
     */
    void confirm_end() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final RatingBar rating = new RatingBar(this);
        rating.setNumStars(5);
        // Whole stars only, so the int cast below loses nothing; an untouched bar rates 0.
        rating.setStepSize(1);
        final EditText review = new EditText(this);
        review.setHint("Your review");
        form.addView(rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        form.addView(review);
        new AlertDialog.Builder(this).setTitle("End this session?").setMessage("Rate " + other_name).setView(form)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send_notice(RABBIT_CLOSE_SESSION, null);
                        Analytics.getInstance().getJobManager().addJobInBackground(new BgClose(doubt.getDoubt_id(), doubt.getTutor_id(),
                                (int) rating.getRating(), review.getText().toString(), (System.currentTimeMillis() - started_at) / 1000, 1,
                                doubt.getSession_id()));
                        SharedPref.store_string(getApplicationContext(), "busy_since", null);
                        go_home();
                    }
                }).show();
    }

    void go_home() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Clears the task so the back key can't return to this chat.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Maps rows to four layouts indexed by view type: 0 is self text, 1 received text, 2 self
     * attachment and 3 received attachment.
     */
    class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int[] layouts = {R.layout.chat_self_text, R.layout.chat_rec_text, R.layout.chat_self_attachment, R.layout.chat_rec_attachment};

        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            if (row instanceof Message) return ((Message) row).isSelf() ? 0 : 1;
            // Attachments belong to the question the student posted, so they show as the student's
            // own on the student side and as received on the tutor side.
            return student ? 2 : 3;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The view type indexes the layouts array directly, so that array's order must match
            // the case numbers below.
            View view = LayoutInflater.from(parent.getContext()).inflate(layouts[type], parent, false);
            switch (type) {
                case 0: return new SelfText(view);
                case 1: return new RecText(view);
                case 2: return new SelfAttachment(view);
                default: return new RecAttachment(view);
            }
        }

        void bind_text(TextView text, TextView sent_at, Message message) {
            text.setText(message.getMsg());
            // Shows the send time as 24-hour hours and minutes in the device's default time zone.
            sent_at.setText(new SimpleDateFormat("HH:mm").format(new Date(message.getTime())));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            // Only self text rows show a delivered tick; INVISIBLE keeps the row's layout
            // unchanged while the tick is hidden.
            if (holder instanceof SelfText) {
                bind_text(((SelfText) holder).getTxtMsg(), ((SelfText) holder).getSent_at(), (Message) row);
                ((SelfText) holder).getMsg_status().setVisibility(((Message) row).isDelivered() ? View.VISIBLE : View.INVISIBLE);
            } else if (holder instanceof RecText) {
                bind_text(((RecText) holder).getTxtMsg(), ((RecText) holder).getSent_at(), (Message) row);
            } else {
                final Attachment attachment = (Attachment) row;
                TextView name = holder instanceof SelfAttachment ? ((SelfAttachment) holder).getTxtMsg() : ((RecAttachment) holder).getTxtMsg();
                name.setText(attachment.getFile_name());
                // Tapping an attachment asks the system for an app that can view its URL with its
                // stored MIME type.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(attachment.getFile_url()), attachment.getFile_type()));
                    }
                });
            }
        }
    }
}
