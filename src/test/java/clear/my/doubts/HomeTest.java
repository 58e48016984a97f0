/*
 * Robolectric tests for the home screen, the JavaScript bridge its page calls, and the wallet
 * rows. Before every test, signedIn grants camera, audio and storage permissions and stores user 1
 * with an email. Each test then builds a HomeActivity or WalletActivity and drives the WebView's
 * client, the "Android" bridge object, the navigation drawer or the online panel. The page,
 * address and bridge helpers idle the main looper before reading the fragment, so their results
 * depend on that ordering. Server state is read through server() and polled with waitFor. Static
 * and global state changed by a test is restored in finally blocks.
 */
package clear.my.doubts;

import static clear.my.doubts.SignInTest.started;
import static clear.my.doubts.SignInTest.toast;
import static clear.my.doubts.ServerAndBrokerTest.find;
import static clear.my.doubts.Stand.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import gallatia.in.Analytics;
import gallatia.rabbitmq.Installation;
import gallatia.rabbitmq.RabbitmqListencerService;
import spm.activities.DoubtActivity;
import spm.activities.HomeActivity;
import spm.activities.OfflineChatActivity;
import spm.activities.PostQnActivity;
import spm.activities.WaitingActivity;
import spm.activities.WalletActivity;
import spm.adapters.DownloadsAdapter;
import spm.fragments.QuestionsFragment;
import spm.lib.BillingListAdapter;
import spm.lib.Doubt;
import spm.lib.DoubtListAdapter;
import spm.lib.JavaScriptInterface;
import spm.lib.SharedPref;
import spm.models.Download;

@RunWith(AppTestRunner.class)
public class HomeTest {
    /**
     * The Robolectric application backs every SharedPref read and write here, as well as the
     * shadow checks on permissions, started services and notifications.
     */
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts as user 1 with the listed runtime permissions
     * already granted.
     */
    @Before
    public void signedIn() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        SharedPref.store_int(app, "user_id", 1);
        SharedPref.store_string(app, "user_email", "asha@mail.example");
    }

    /**
     * Idling the main looper first lets pending fragment transactions run, so QuestionsFragment is
     * in flContent by the time it is looked up. The cast fails if any other fragment sits there.
     */
    static WebView page(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((QuestionsFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContent)).getmWebView();
    }

    /**
     * Reads the URL most recently passed to loadUrl, as recorded by the WebView's shadow, not what
     * a real page would show.
     */
    static String address(HomeActivity home) {
        return shadowOf(page(home)).getLastLoadedUrl();
    }

    /**
     * Returns the object the page registered under the script name "Android", so tests can call
     * its methods exactly as page script would.
     */
    static JavaScriptInterface bridge(HomeActivity home) {
        return (JavaScriptInterface) shadowOf(page(home)).getJavascriptInterface("Android");
    }

    @Test
    public void theHomeScreenLoadsItsPagesFromTheDrawerAndShowsTheBadge() throws Exception {
        // Count taken before the activity starts, for the path that reports the app version. It is
        // compared again after the version reaches the server and must be unchanged.
        int plain = plain("/users/update_version.json");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Setup alone stores the installation id as regId and starts the broker listener service.
        assertEquals(Installation.id(app), SharedPref.get_string(app, "regId"));
        assertEquals(RabbitmqListencerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The first load is user 1's home page with version 1.0 and device query parameters
        // appended.
        assertTrue(address(home), address(home).startsWith("http://m.app-host.example/users/1/home?version=1.0&manufacturer="));
        TextView badge = (TextView) home.findViewById(R.id.notification_count_txt);
        // The badge is filled asynchronously from server data, so the test polls until it is
        // visible and reads 3.
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("3"));
        waitFor("the version on the server", () -> server().getJSONObject("versions").optJSONObject("1") != null
                && server().getJSONObject("versions").getJSONObject("1").getString("version").equals("1.0 1"));
        assertEquals("the push token goes over https", plain, plain("/users/update_version.json"));
        assertEquals("asha@mail.example", ((TextView) home.findViewById(R.id.tv_email)).getText().toString());

        // Calling the client's callbacks directly stands in for a real page load. The progress bar
        // shows between start and finish, and the refresh control appears only after finish.
        View refresh = home.findViewById(R.id.refresh_page);
        assertEquals(View.GONE, refresh.getVisibility());
        WebView web = page(home);
        shadowOf(web).getWebViewClient().onPageStarted(web, address(home), null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, address(home));
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
        refresh.performClick();
        assertEquals(1, shadowOf(page(home)).getReloadInvocations());

        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);
        // Each row holds a menu item id, the URL that item must load and the title the activity
        // must take.
        Object[][] items = {{R.id.billing, "http://www.app-host.example/users/1/wallet", "WALLET"},
                {R.id.notification, "http://www.app-host.example/users/1/notifications", "Notification"},
                {R.id.tnc, "http://m.app-host.example/doubts/tnc", "T&C"},
                {R.id.support, "http://m.app-host.example/cmd_supports/home?user_id=1", "T&C"},
                {R.id.home, "http://m.app-host.example/users/1/home", "HOME"}};
        for (Object[] item : items) {
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            assertEquals(item[1], address(home));
            assertEquals(item[2], home.getTitle().toString());
        }
        // The toolbar's notification view loads the same page as the drawer's notification entry.
        home.findViewById(R.id.notification).performClick();
        assertEquals("http://www.app-host.example/users/1/notifications", address(home));
        // The live_qn entry starts PostQnActivity instead of loading a URL.
        drawer.getMenu().performIdentifierAction(R.id.live_qn, 0);
        started(home, PostQnActivity.class);

        // A "link" extra replaces the default home URL on launch.
        Intent link = new Intent(app, HomeActivity.class).putExtra("link", "http://m.app-host.example/doubts/9");
        assertEquals("http://m.app-host.example/doubts/9", address(Robolectric.buildActivity(HomeActivity.class, link).setup().get()));
    }

    @Test
    public void theBridgeConnectsAQuestionToTutorsOrOffersToRecharge() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Creates a question for user 1 on the test server. The attachment is added only to the
        // JSON handed to the bridge, so the WaitingActivity extras can be checked for exactly one
        // attachment.
        JSONObject doubt = post("http://www.edu-portal.example/doubts/repost.json", "{\"title\":\"Newton\",\"description\":\"Third law\",\"user_id\":1}");
        doubt.put("doubt_attachments", new JSONArray("[{\"attachment_file_name\":\"notes.txt\",\"attachment_path\":\"http://m.app-host.example/files/notes.txt\","
                + "\"attachment_file_size\":10,\"attachment_content_type\":\"text/plain\"}]"));
        int plain = plain("/doubts/" + doubt.getInt("id") + "/connect");
        bridge(home).connect_to_tutor(doubt.toString());
        Intent waiting = started(home, WaitingActivity.class);
        assertEquals(plain, plain("/doubts/" + doubt.getInt("id") + "/connect"));
        assertEquals(doubt.getInt("id"), ((Doubt) waiting.getBundleExtra("extra").getSerializable("doubt")).getDoubt_id());
        assertEquals(1, ((ArrayList<?>) waiting.getBundleExtra("extra").getSerializable("attachments")).size());
        // The server records the connect request for this doubt with connect_to set to "all".
        assertEquals("all", find(server().getJSONArray("connects"), "doubt_id", "" + doubt.getInt("id")).getString("connect_to"));
        // The second argument's session_id, "s9", is passed on to WaitingActivity as
        // last_session_id.
        bridge(home).reconnect_to_tutor(doubt.toString(), "{\"session_id\":\"s9\"}");
        assertEquals("s9", started(home, WaitingActivity.class).getStringExtra("last_session_id"));

        // An id the server does not hold makes connect_to_others end in the "Question not found"
        // toast.
        doubt.put("id", 999999);
        bridge(home).connect_to_others(doubt.toString(), null);
        toast("Question not found");

        // Switching to user 2 makes connect_to_tutor raise a recharge dialog instead of opening
        // WaitingActivity. Its positive button relaunches HomeActivity with user 2's recharge
        // link.
        SharedPref.store_int(app, "user_id", 2);
        JSONObject poor = post("http://www.edu-portal.example/doubts/repost.json", "{\"title\":\"Optics\",\"description\":\"Lens\",\"user_id\":2}");
        bridge(home).connect_to_tutor(poor.toString());
        waitFor("the recharge offer", () -> alertSays("recharge"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://m.edu-portal.example/users/2/recharge", started(home, HomeActivity.class).getStringExtra("link"));
    }

    @Test
    public void theBridgeOpensScreensAppsAndDownloadsAndChangesTheHomeAddress() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        JavaScriptInterface bridge = bridge(home);
        bridge.post_qn();
        started(home, PostQnActivity.class);
        // While checkActivities is on, Robolectric makes startActivity throw for intents nothing
        // resolves, which drives open_app into its "not found" toast. It is switched off again so
        // later starts are recorded normally.
        shadowOf(app).checkActivities(true);
        bridge.open_app("com.example.none", "com.example.none.Settings");
        assertEquals("Settings not found!!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        // reply_now turns the JSON into a Doubt and opens OfflineChatActivity. The user_channel
        // arrives unchanged.
        bridge.reply_now("{\"id\":4,\"title\":\"Newton\",\"description\":\"Third law\",\"created_at\":\"2026-12-17T10:00:00Z\",\"user_id\":1,"
                + "\"user_name\":\"Asha Rao\",\"tutor_name\":\"Tara\",\"user_channel\":\"student-q\",\"session_id\":\"s4\",\"doubt_attachments\":[]}", 1);
        Doubt offline = (Doubt) started(home, OfflineChatActivity.class).getBundleExtra("extra").getSerializable("doubt");
        assertEquals("student-q", offline.getUser_channel());

        File saved = new File(Environment.getExternalStorageDirectory(), "GALLATIA/questions/5_notes.txt");
        int plain = plain("/files/notes.txt");
        bridge.start_download("https://m.app-host.example/files/notes.txt", "text/plain", "5", "10", "notes.txt");
        // The first call only downloads: it waits for the file and a notification and opens no
        // viewer.
        waitFor("the attachment", () -> saved.length() > 0 && shadowOf(app.getSystemService(NotificationManager.class)).size() > 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("a secure link stays secure", plain, plain("/files/notes.txt"));
        // Once the file exists, the same call opens it with ACTION_VIEW and the given MIME type
        // instead of downloading again.
        bridge.start_download("https://m.app-host.example/files/notes.txt", "text/plain", "5", "10", "notes.txt");
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // A file name containing parent-directory segments must not create a file at the storage
        // root, and no viewer opens.
        bridge.start_download("https://m.app-host.example/files/notes.txt", "text/plain", "5", "10", "../../../escaped.txt");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.txt").exists());
        assertNull(shadowOf(home).getNextStartedActivity());
        // A file the server lacks ends with notification 1 reading "Download failed".
        bridge.start_download("https://m.app-host.example/files/missing.txt", "text/plain", "6", "10", "missing.txt");
        waitFor("the failed download", () -> "Download failed".equals(String.valueOf(shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1)).getContentText())));

        // After dont_show_instruction, a fresh home screen loads its URL without the device
        // parameters.
        bridge.dont_show_instruction();
        assertFalse(address(Robolectric.buildActivity(HomeActivity.class).setup().get()).contains("manufacturer"));
        SharedPref.store_int(app, "dont_show_instruction", 0);
        // show_later has the same effect through the static Analytics.is_later. The finally block
        // clears it so it cannot leak into other tests.
        bridge.show_later();
        try {
            assertFalse(address(Robolectric.buildActivity(HomeActivity.class).setup().get()).contains("manufacturer"));
        } finally {
            Analytics.is_later = false;
        }
    }

    @Test
    public void theRateDialogKeepsItsHourRules() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        JavaScriptInterface bridge = new JavaScriptInterface(home);
        bridge.showRateDialog();
        // The rate dialog's context must wrap the activity itself, since the assertion requires a
        // dialog to have the screen's window.
        assertSame("a dialog needs the screen's window", home, ((android.view.ContextThemeWrapper) org.robolectric.shadows.ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        assertNotEquals("never shown before: shown", "na", SharedPref.get_string(app, "last_rate_shown"));
        // With no flags set, a dialog last shown 30 minutes ago is held back and one shown 90
        // minutes ago is shown again. With rate_later set, 90 minutes is too soon and 150 is
        // enough. With dont_ask set, 7 hours is too soon and 9 hours is enough.
        assertFalse(rates(bridge, 30));
        assertTrue(rates(bridge, 90));
        SharedPref.store_int(app, "rate_later", 1);
        assertFalse(rates(bridge, 90));
        assertTrue(rates(bridge, 150));
        SharedPref.store_int(app, "rate_later", 0);
        SharedPref.store_int(app, "dont_ask", 1);
        assertFalse(rates(bridge, 7 * 60));
        assertTrue(rates(bridge, 9 * 60));
    }

    /**
     * Backdates last_rate_shown by the given minutes, for example 90 minutes is 5,400,000 ms
     * before now. It then calls showRateDialog and reports true when the stored time was replaced,
     * meaning the dialog was shown and recorded a new time.
     */
    boolean rates(JavaScriptInterface bridge, int minutes_ago) {
        String last = new Date(System.currentTimeMillis() - minutes_ago * 60000L).toString();
        SharedPref.store_string(app, "last_rate_shown", last);
        bridge.showRateDialog();
        return !last.equals(SharedPref.get_string(app, "last_rate_shown"));
    }

    @Test
    public void theWebViewDialsOpensTheStoreShowsItsErrorPageDownloadsAndGoesBack() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = page(home);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel: URL becomes an ACTION_DIAL intent carrying the same URI, and a market: URL starts
        // an activity with that URI as its data.
        client.shouldOverrideUrlLoading(web, "tel:9876543210");
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876543210", dial.getDataString());
        client.shouldOverrideUrlLoading(web, "market://details?id=clear.my.doubts");
        assertEquals("market://details?id=clear.my.doubts", shadowOf(home).getNextStartedActivity().getDataString());
        // Any load error switches the WebView to the bundled error page.
        client.onReceivedError(web, -2, "offline", "http://m.app-host.example/users/1/home");
        assertEquals("file:///android_asset/myerror_page.html", shadowOf(web).getLastLoadedUrl());

        File saved = new File(Environment.getExternalStorageDirectory(), "GALLATIA/Downloads/picture.png");
        // The query string is dropped from the saved name, so picture.png?v=1 lands as
        // GALLATIA/Downloads/picture.png. Its progress is reported on notification 2.
        shadowOf(web).getDownloadListener().onDownloadStart("http://m.app-host.example/files/picture.png?v=1", "", "", "image/png", 0);
        assertEquals("Download Started!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        waitFor("the download", () -> saved.length() > 0
                && shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2)).getContentText().toString().startsWith("Download complete"));

        web.loadUrl("http://m.app-host.example/users/1/notifications");
        shadowOf(web).setCanGoBack(true);
        // View offers no getter for its key listener, so the test reads it through the private
        // mListenerInfo field. With canGoBack true, a back key-up must be consumed and call goBack
        // exactly once.
        View.OnKeyListener back = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        assertTrue(back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void theOnlinePanelStartsAndStopsTheBrokerServiceAndOpensTheTutorsLists() throws Exception {
        // A created broker service instance exists while the panel toggles. It is destroyed in
        // finally so it does not outlive the test.
        ServiceController<RabbitmqListencerService> service = Robolectric.buildService(RabbitmqListencerService.class).create();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Clears the services started by setup, so the next started service can only come from
            // the status click.
            shadowOf(app).clearStartedServices();
            Button status = (Button) home.findViewById(R.id.status);
            status.performClick();
            assertEquals("You are online now", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(RabbitmqListencerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            // A second home screen shows "GO OFFLINE", so the online state clicked on the first
            // screen persists. Going offline stores tutor_online as 0.
            HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Button reopened = (Button) again.findViewById(R.id.status);
            assertEquals("GO OFFLINE", reopened.getText().toString());
            reopened.performClick();
            toast("You are offline now.");
            assertEquals("GO ONLINE", reopened.getText().toString());
            assertEquals(0, SharedPref.get_int(app, "tutor_online"));

            // The two panel buttons load the tutor's live and ican question lists. The tutor id in
            // those URLs is 0 here.
            again.findViewById(R.id.button1).performClick();
            assertEquals("http://m.app-host.example/tutors/0/doubts?qn_type=live", address(again));
            assertEquals("LIVE QUESTIONS", again.getTitle().toString());
            again.findViewById(R.id.button2).performClick();
            assertEquals("http://m.app-host.example/tutors/0/doubts?qn_type=ican", address(again));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void theWalletAndTheRowsBindTheirData() {
        // Pinning the zone to UTC+5:30 makes a doubt with no date set render as 01-01-1970 05:30
        // AM. The previous zone is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
            assertEquals("Earnings - Rs.100", ((TextView) wallet.findViewById(R.id.wallet_amount)).getText().toString());
            assertNotNull(((TextView) wallet.findViewById(R.id.wallet_icon)).getTypeface());

            Doubt first = new Doubt();
            first.setDoubt_id(7);
            Doubt second = new Doubt();
            second.setDoubt_id(42);
            second.setId(420);
            second.setUser_name("Asha Rao");
            // 3725 seconds is 1 hour, 2 minutes and 5 seconds, which the bill row shows as
            // "1:02:05".
            second.setDuration(3725);
            second.setQn_title("Newton");
            second.setRating("4.5");
            FrameLayout parent = new FrameLayout(wallet);
            BillingListAdapter bills = new BillingListAdapter(wallet, Arrays.asList(second));
            RecyclerView.ViewHolder bill = bills.onCreateViewHolder(parent, 0);
            bills.onBindViewHolder(bill, 0);
            assertEquals("01-01-1970 05:30 AM", ((TextView) bill.itemView.findViewById(R.id.doubt_date)).getText().toString());
            // The invoice number shows doubt_id 42, while clicking a row passes id 420 to
            // DoubtActivity as the long extra "did".
            assertEquals("INVOICE #42", ((TextView) bill.itemView.findViewById(R.id.invoice_number)).getText().toString());
            assertEquals("Asked By - Asha Rao", ((TextView) bill.itemView.findViewById(R.id.doubt_session_id)).getText().toString());
            assertEquals("Duration - 1:02:05", ((TextView) bill.itemView.findViewById(R.id.doubt_session_duration)).getText().toString());
            assertEquals(4.5f, ((android.widget.RatingBar) bill.itemView.findViewById(R.id.ratingBar1)).getRating(), 0.01);

            DoubtListAdapter doubts = new DoubtListAdapter(wallet, Arrays.asList(first, second));
            RecyclerView.ViewHolder row = doubts.createViewHolder(parent, 0);
            doubts.bindViewHolder(row, 1);
            // The row at position 1 shows "2", one more than its position, and titles itself with
            // the doubt_id.
            assertEquals("2", ((TextView) row.itemView.findViewById(R.id.doubt_image)).getText().toString());
            assertEquals("Session - 42", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
            row.itemView.performClick();
            Intent open = shadowOf(wallet).getNextStartedActivity();
            assertEquals(DoubtActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(420L, open.getLongExtra("did", 0));

            View download = new DownloadsAdapter(wallet, new ArrayList<>(Arrays.asList(new Download("notes.txt", "TXT", "#2E7D32")))).getView(0, null, parent);
            assertEquals("notes.txt", ((TextView) download.findViewById(R.id.txt)).getText().toString());
            TextView badge = (TextView) download.findViewById(R.id.thum);
            assertEquals("TXT", badge.getText().toString());
            // The colour string "#2E7D32" becomes the badge background with full alpha,
            // 0xFF2E7D32.
            assertEquals(0xFF2E7D32, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
