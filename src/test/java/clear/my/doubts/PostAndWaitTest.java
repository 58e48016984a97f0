/*
 * Robolectric tests for posting a question and the waiting screen that follows it. PostQnActivity
 * checks its fields and posts to the test server, then opens WaitingActivity. WaitingActivity
 * marks the user as waiting in Analytics and on the server, starts WaitingCloseCheckService and
 * waits for a tutor over the broker. The tutor Peer rule plays that tutor: it sends
 * session_connected, must receive connect_confirmed carrying the app's installation id, and then
 * sends connect_confirmed so ChatActivity opens. Further tests cover blank fields, server errors,
 * the recharge offer, connectivity toasts, the leave confirmation, the timeout and removal of the
 * task.
 */
package clear.my.doubts;

import static clear.my.doubts.ServerAndBrokerTest.find;
import static clear.my.doubts.SignInTest.started;
import static clear.my.doubts.SignInTest.toast;
import static clear.my.doubts.SignInTest.type;
import static clear.my.doubts.Stand.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;


import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import gallatia.in.Analytics;
import gallatia.rabbitmq.Installation;
import spm.activities.ChatActivity;
import spm.activities.HomeActivity;
import spm.activities.PostQnActivity;
import spm.activities.WaitingActivity;
import spm.lib.Doubt;
import spm.lib.SharedPref;
import spm.services.WaitingCloseCheckService;

@RunWith(AppTestRunner.class)
public class PostAndWaitTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * A JUnit rule that stands in for the tutor on the broker, sending and receiving JSON on its
     * own queue.
     */
    @Rule
    public Stand.Peer tutor = new Stand.Peer();

    /**
     * WaitingActivity and ChatActivity intents both carry the Doubt serialized under "doubt"
     * inside the "extra" bundle.
     */
    static Doubt doubt(Intent intent) {
        return (Doubt) intent.getBundleExtra("extra").getSerializable("doubt");
    }

    @Test
    public void aPostedQuestionWaitsAndTheTutorsHandshakeOpensTheChat() throws Exception {
        SharedPref.store_int(app, "user_id", 1);
        // Count taken before posting and compared afterwards; the assertion requires it to be
        // unchanged.
        int plain = plain("/doubts/repost.json");
        PostQnActivity post = Robolectric.buildActivity(PostQnActivity.class).setup().get();
        type(post, R.id.qn_title, "Newton");
        type(post, R.id.qn_description, "Why is the third law true?");
        post.findViewById(R.id.post_btn).performClick();
        Intent intent = started(post, WaitingActivity.class);
        int doubt_id = doubt(intent).getDoubt_id();
        assertEquals("Newton", server().getJSONObject("doubts").getJSONObject("" + doubt_id).getString("title"));
        assertEquals("the question goes over https", plain, plain("/doubts/repost.json"));

        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class, intent).setup().get();
        // Opening the waiting screen sets the Analytics waiting flag and starts the close-check
        // service. The server then records state 1 for the doubt and logs "Waiting for tutors".
        assertTrue(Analytics.getInstance().is_waiting());
        assertEquals(WaitingCloseCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor("the waiting state on the server", () -> server().getJSONObject("user_states").optInt("" + doubt_id) == 1);
        waitFor("the waiting log", () -> find(server().getJSONArray("logs"), "message", "Waiting for tutors") != null);

        // The tutor names its own queue as the channel, and the app must answer on it with
        // connect_confirmed for the same doubt and the installation id as its channel.
        tutor.send("{\"message_type\":\"session_connected\",\"doubt_id\":" + doubt_id + ",\"user_channel\":\"" + tutor.queue
                + "\",\"tutor_name\":\"Tara\",\"session_id\":\"s1\",\"tutor_id\":7,\"tutor_phone\":\"9000000001\"}");
        JSONObject confirmed = tutor.receive();
        assertEquals("connect_confirmed", confirmed.getString("message_type"));
        assertEquals(doubt_id, confirmed.getInt("doubt_id"));
        assertEquals(Installation.id(app), confirmed.getString("user_channel"));

        // A confirmation for another doubt (doubt_id + 1000) is ignored, so only one ChatActivity
        // start follows. The tutor id 7 comes from the earlier session_connected message, since
        // neither confirmation carries it.
        String confirm = "{\"message_type\":\"connect_confirmed\",\"user_channel\":\"" + tutor.queue + "\",\"tutor_name\":\"Tara\",\"doubt_id\":";
        tutor.send(confirm + (doubt_id + 1000) + "}");
        tutor.send(confirm + doubt_id + "}");
        Intent chat = started(waiting, ChatActivity.class);
        assertNull(shadowOf(waiting).getNextStartedActivity());
        assertEquals(tutor.queue, doubt(chat).getTutor_channel());
        assertEquals("Tara", doubt(chat).getTutor_name());
        assertEquals(7, doubt(chat).getTutor_id());
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void postingRefusesBlankFieldsShowsServerErrorsAndOffersToRecharge() throws Exception {
        // No user_id is stored in this test. The blank title and the whitespace-only description
        // are refused locally, and the third post reaches the server and shows its "error:Unknown
        // user" reply as a toast.
        PostQnActivity post = Robolectric.buildActivity(PostQnActivity.class).setup().get();
        type(post, R.id.qn_description, "Lens");
        post.findViewById(R.id.post_btn).performClick();
        assertEquals("Please enter the title of your question", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(post, R.id.qn_title, "Optics");
        type(post, R.id.qn_description, " ");
        post.findViewById(R.id.post_btn).performClick();
        assertEquals("Please describe your question", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(post, R.id.qn_description, "Lens");
        post.findViewById(R.id.post_btn).performClick();
        toast("error:Unknown user");
        assertNull(shadowOf(post).getNextStartedActivity());

        // User 2's post draws a recharge dialog and starts no activity.
        SharedPref.store_int(app, "user_id", 2);
        post.findViewById(R.id.post_btn).performClick();
        waitFor("the recharge offer", () -> alertSays("recharge"));
        assertNull(shadowOf(post).getNextStartedActivity());
    }

    /**
     * Builds the minimal intent WaitingActivity reads: a Doubt with the given id and session "s"
     * plus that id, for example 4242 giving "s4242", and an empty attachment list.
     */
    static Intent waitingFor(int doubt_id) {
        Doubt doubt = new Doubt();
        doubt.setDoubt_id(doubt_id);
        doubt.setSession_id("s" + doubt_id);
        Bundle extra = new Bundle();
        extra.putSerializable("doubt", doubt);
        extra.putSerializable("attachments", new ArrayList<>());
        return new Intent(RuntimeEnvironment.getApplication(), WaitingActivity.class).putExtra("extra", extra);
    }

    @Test
    public void waitingWarnsOfALowBalanceTellsOfTheNetworkAsksBeforeLeavingAndTimesOut() throws Exception {
        // User 2 gets the low balance warning in textView2 once its check completes.
        SharedPref.store_int(app, "user_id", 2);
        ActivityController<WaitingActivity> controller = Robolectric.buildActivity(WaitingActivity.class, waitingFor(4242)).setup();
        WaitingActivity waiting = controller.get();
        waitFor("the low balance warning", () -> waiting.findViewById(R.id.textView2).getVisibility() == View.VISIBLE);

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The first broadcast runs with the network unchanged. Clearing the active network then
        // yields "No internet connection!", and restoring a connected Wi-Fi network yields
        // "Connected to internet".
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(network).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        toast("No internet connection!");
        shadowOf(network).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        toast("Connected to internet");

        // Back asks before leaving: the negative button keeps the screen open, the positive one
        // finishes it.
        waiting.onBackPressed();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(waiting.isFinishing());
        waiting.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("leaving", waiting::isFinishing);
        // Destroying the screen clears the waiting flag, sets server state 0 for doubt 4242 and
        // stops the close-check service.
        controller.pause().stop().destroy();
        assertFalse(Analytics.getInstance().is_waiting());
        waitFor("the stopped state on the server", () -> server().getJSONObject("user_states").optInt("4242", -1) == 0);
        assertEquals(WaitingCloseCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        WaitingActivity alone = Robolectric.buildActivity(WaitingActivity.class, waitingFor(4343)).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        // The timeout runs on wall-clock time, so the test really sleeps. At 85 seconds no new
        // dialog may appear, and the one that follows says no tutor is online.
        Thread.sleep(85000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame("no timeout before 90 seconds", before, ShadowDialog.getLatestDialog());
        waitFor("the timeout", () -> ShadowDialog.getLatestDialog() != before);
        android.support.v7.app.AlertDialog timeout = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) timeout.findViewById(android.R.id.message)).getText().toString().contains("no tutor is online"));
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the timeout opens HomeActivity with user 2's live question list as its link.
        assertEquals("http://m.tutorapp.example/users/2/doubts?qn_type=live", started(alone, HomeActivity.class).getStringExtra("link"));
    }

    @Test
    public void removingTheAppsTaskWhileWaitingTellsTheServer() throws Exception {
        // Sets the flag the waiting screen would have set, and marks doubt 4444 as waiting on the
        // server so the drop to 0 can be seen. Removing the task must stop the service and report
        // the stopped state.
        Analytics.getInstance().set_waiting(true);
        ServiceController<WaitingCloseCheckService> check = Robolectric.buildService(WaitingCloseCheckService.class,
                new Intent().putExtra("doubt_id", 4444)).create().startCommand(0, 1);
        server().getJSONObject("user_states").put("4444", 1);
        check.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(check.get()).isStoppedBySelf());
        waitFor("the stopped state on the server", () -> server().getJSONObject("user_states").optInt("4444", -1) == 0);
    }
}
