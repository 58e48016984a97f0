/*
 * Robolectric tests of the chat screens, with a Stand.Peer playing the other side of a session
 * over the broker and server() showing what the test server stored. chat() builds ChatActivity or
 * OfflineChatActivity from a Doubt and one attachment placed in the intent's extra bundle. row,
 * rows and text read the message list through its adapter, and next skips incoming messages until
 * it finds a wanted content type. One test follows a student's session through to a rated close;
 * the other covers a close sent by the tutor and an offline reply from the tutor's side.
 */
package clear.my.doubts;

import static clear.my.doubts.ServerAndBrokerTest.find;
import static clear.my.doubts.SignInTest.started;
import static clear.my.doubts.SignInTest.type;
import static clear.my.doubts.Stand.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import spm.activities.ChatActivity;
import spm.activities.HomeActivity;
import spm.activities.OfflineChatActivity;
import spm.lib.Doubt;
import spm.lib.Message;
import spm.lib.SharedPref;
import spm.models.Attachment;

@RunWith(AppTestRunner.class)
public class ChatTest {
    Application app = RuntimeEnvironment.getApplication();
    @Rule
    public Stand.Peer tutor = new Stand.Peer();
    /**
     * Taken from the clock like AlertsTest's id but in the 2,000,000 range, so rows that earlier
     * runs left on the server do not match this doubt_id.
     */
    int doubt_id = (int) (System.currentTimeMillis() % 1000000) + 2000000;

    @Before
    public void connected() throws Exception {
        SharedPref.store_int(app, "user_id", 1);
    }

    <T extends Activity> T chat(Class<T> screen, boolean student) {
        Doubt doubt = new Doubt();
        doubt.setDoubt_id(doubt_id);
        doubt.setQn_title("Newton");
        doubt.setSession_id("s" + doubt_id);
        doubt.setUser_name("Asha Rao");
        // The student's screen addresses tutor_channel and the tutor's screen addresses
        // user_channel; in both cases it is the peer's queue.
        if (student) {
            doubt.setTutor_channel(tutor.queue);
            doubt.setTutor_name("Tara");
            doubt.setTutor_id(7);
        } else {
            doubt.setUser_channel(tutor.queue);
        }
        Attachment notes = new Attachment();
        notes.setFile_name("notes.txt");
        notes.setFile_url("http://m.app-host.example/files/notes.txt");
        notes.setFile_type("text/plain");
        Bundle extra = new Bundle();
        extra.putSerializable("doubt", doubt);
        // Wrapped in an ArrayList so the list is Serializable; this attachment becomes row 0 of
        // the chat.
        extra.putSerializable("attachments", new ArrayList<>(java.util.Arrays.asList(notes)));
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("extra", extra)).setup().get();
    }

    static View row(Activity chat, int position) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messages);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binds a fresh holder at the position, so a row can be read whether or not it is on
        // screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static int rows(Activity chat) {
        return ((RecyclerView) chat.findViewById(R.id.messages)).getAdapter().getItemCount();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The next message of a content type that the tutor's app gets. */
    JSONObject next(String content_type) throws Exception {
        JSONObject message;
        do {
            message = tutor.receive();
        } while (!message.getString("content_type").equals(content_type));
        return message;
    }

    void from_tutor(String content_type, String more) throws Exception {
        tutor.send("{\"content_type\":\"" + content_type + "\",\"doubt_id\":" + doubt_id + more + "}");
    }

    @Test
    public void theStudentChatsWithTheTutorAndEndsTheSessionWithARating() throws Exception {
        ChatActivity chat = chat(ChatActivity.class, true);
        assertEquals("Newton", text(chat.getWindow().getDecorView(), R.id.chat_title));
        // busy_since is stored as a date string when the chat opens, and it must be less than a
        // minute old.
        assertTrue(System.currentTimeMillis() - new Date(SharedPref.get_string(app, "busy_since")).getTime() < 60000);
        assertEquals("notes.txt", text(row(chat, 0), R.id.message));
        row(chat, 0).performClick();
        assertEquals("http://m.app-host.example/files/notes.txt", shadowOf(chat).getNextStartedActivity().getDataString());

        // Sending with an empty text must add no row, so only the attachment row remains.
        chat.findViewById(R.id.send_btn).performClick();
        assertEquals(1, rows(chat));
        type(chat, R.id.chat_text, "Hi");
        // Typing alone already sends a typing notice that carries the doubt id.
        assertEquals(doubt_id, next(ChatActivity.RABBIT_TYPING).getInt("doubt_id"));
        chat.findViewById(R.id.send_btn).performClick();
        type(chat, R.id.chat_text, "Why the third law?");
        chat.findViewById(R.id.send_btn).performClick();
        assertEquals("Hi", text(row(chat, 1), R.id.message));
        JSONObject first = next(ChatActivity.RABBIT_NEW_MSG).getJSONObject("content");
        assertEquals("Hi", first.getString("message"));
        assertEquals("Why the third law?", next(ChatActivity.RABBIT_NEW_MSG).getJSONObject("content").getString("message"));
        // Counts only this doubt_id, since the server keeps messages from other tests and runs.
        // Exactly two means each send was stored once.
        waitFor("both messages on the server", () -> {
            JSONArray kept = server().getJSONArray("messages");
            int mine = 0;
            for (int i = 0; i < kept.length(); i++) mine += kept.getJSONObject(i).getJSONObject("message").getInt("doubt_id") == doubt_id ? 1 : 0;
            return mine == 2;
        });

        Message answer = new Message();
        answer.setMsg("Action and reaction");
        answer.setMsg_id(555L);
        // A message for another doubt goes first and must be ignored. Rows then go from 3 to 4
        // only through the matching one, which is acknowledged with msg_id 555.
        answer.setDoubt_id(doubt_id + 1);
        tutor.send(answer.msg_to_user());
        answer.setDoubt_id(doubt_id);
        tutor.send(answer.msg_to_user());
        assertEquals(555L, next(ChatActivity.RABBIT_MSG_DELIVERED).getLong("msg_id"));
        assertEquals(4, rows(chat));
        assertEquals("Action and reaction", text(row(chat, 3), R.id.message));

        // Acknowledging only the first sent message must show its status mark while the second's
        // stays invisible.
        from_tutor(ChatActivity.RABBIT_MSG_DELIVERED, ",\"msg_id\":" + first.getLong("msg_id"));
        waitFor("the delivered mark", () -> row(chat, 1).findViewById(R.id.msg_status).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(chat, 2).findViewById(R.id.msg_status).getVisibility());
        from_tutor(ChatActivity.RABBIT_TYPING, "");
        waitFor("typing", () -> text(chat.getWindow().getDecorView(), R.id.chat_with).equals("Tara is typing…"));
        // A heartbeat must change the status line from typing to online.
        tutor.send("{\"content_type\":\"heart_beat\",\"beat_time\":5}");
        waitFor("online", () -> text(chat.getWindow().getDecorView(), R.id.chat_with).equals("Tara - online"));

        chat.findViewById(R.id.end_btn).performClick();
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rating form is reached by finding its first RatingBar by type. Its parent holds the
        // bar at child 0 and the review field at child 1.
        LinearLayout form = (LinearLayout) ((RatingBar) findView(end.getWindow().getDecorView(), RatingBar.class)).getParent();
        ((RatingBar) form.getChildAt(0)).setRating(4);
        ((EditText) form.getChildAt(1)).setText("clear");
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(chat, HomeActivity.class);
        assertEquals(doubt_id, next(ChatActivity.RABBIT_CLOSE_SESSION).getInt("doubt_id"));
        waitFor("the close on the server", () -> find(server().getJSONArray("closes"), "path_id", "" + doubt_id) != null);
        JSONObject close = find(server().getJSONArray("closes"), "path_id", "" + doubt_id);
        assertEquals(4, close.getInt("user_rating"));
        assertEquals("clear", close.getString("user_review"));
        // The close carries the Doubt's tutor id 7, not the signed-in user id 1.
        assertEquals(7, close.getInt("user_id"));
        // Ending the session must remove busy_since, which then reads as the default na.
        assertEquals("na", SharedPref.get_string(app, "busy_since"));
    }

    /**
     * Depth-first search in child order; returns the first view of the type, or null.
     */
    static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theTutorsCloseNoticeEndsTheChatAndOfflineRepliesAreKeptOffline() throws Exception {
        ChatActivity chat = chat(ChatActivity.class, true);
        from_tutor(ChatActivity.RABBIT_CLOSE_SESSION, "");
        // The close notice arrives asynchronously, so the test waits until a dialog is showing.
        waitFor("the closed notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog closed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tara closed this session.", text(closed.getWindow().getDecorView(), android.R.id.message));
        closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(chat, HomeActivity.class);

        // Built with student false, so the screen sends to the peer as the student's user_channel.
        OfflineChatActivity offline = chat(OfflineChatActivity.class, false);
        assertEquals(View.GONE, offline.findViewById(R.id.end_btn).getVisibility());
        type(offline, R.id.chat_text, "Read chapter 5");
        offline.findViewById(R.id.send_btn).performClick();
        JSONObject reply = next(ChatActivity.RABBIT_NEW_MSG).getJSONObject("content");
        assertEquals("Read chapter 5", reply.getString("message"));
        // An offline reply must carry is_offline true both over the broker and on the server.
        assertTrue(reply.getBoolean("is_offline"));
        waitFor("the offline reply on the server", () -> {
            JSONArray kept = server().getJSONArray("messages");
            for (int i = 0; i < kept.length(); i++) {
                JSONObject message = kept.getJSONObject(i).getJSONObject("message");
                if (message.getInt("doubt_id") == doubt_id && message.getBoolean("is_offline")) return true;
            }
            return false;
        });
    }
}
