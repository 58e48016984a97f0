/*
 * Robolectric tests that walk the sign-in screens: the launcher's first-run panel, choosing an
 * exam, logging in, and resetting or verifying by a code. Each step clicks views, then waits on
 * the main looper through Stand.waitFor for a toast, a visible field or the next started activity.
 * SharedPref values written by one screen are read as the state of the next. Several tests compare
 * the server's count of plain-http requests for a path before and after, so an unchanged count
 * shows the request went over https.
 */
package clear.my.doubts;

import static clear.my.doubts.Stand.plain;
import static clear.my.doubts.Stand.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import spm.activities.HomeActivity;
import spm.activities.LoginActivity;
import spm.activities.OptionsActivity;
import spm.activities.SelectExamActivity;
import spm.activities.VerifyPhoneActivity;
import spm.lib.SharedPref;

@RunWith(AppTestRunner.class)
public class SignInTest {
    /**
     * Each screen in a test shares this application, so its SharedPref values carry over between
     * activities.
     */
    Application app = RuntimeEnvironment.getApplication();

    /** The activity the app starts next, once it is of the given class. */
    static Intent started(Activity from, Class<?> expected) throws Exception {
        // The loop peeks without consuming, so it keeps waiting while no activity has started yet.
        // If an activity of some other class is started first, it stays at the head and the wait
        // times out.
        waitFor(expected.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(expected.getName());
        });
        // Consumes the intent so a later started call sees the next start.
        return shadowOf(from).getNextStartedActivity();
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static void toast(String text) throws Exception {
        // String.valueOf turns "no toast yet" into "null", so the check does not throw before a
        // toast appears.
        waitFor("the toast " + text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    @Test
    public void theLauncherShowsThePanelOnAFirstRunAndGoesHomeOnceSignedIn() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is set to a known zone here and restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            OptionsActivity first = Robolectric.buildActivity(OptionsActivity.class).setup().get();
            waitFor("the panel", () -> first.findViewById(R.id.details).getVisibility() == View.VISIBLE);
            assertTrue(((TextView) first.findViewById(R.id.support_ticket)).getMovementMethod() instanceof LinkMovementMethod);
            assertNull(shadowOf(first).getNextStartedActivity());
            // The expected value is the offset of Asia/Kolkata, UTC+5:30, in milliseconds: 5.5 ×
            // 3,600,000 = 19,800,000.
            assertEquals(19800000L, app.getSharedPreferences("UserDetails", 0).getLong("time_offset", 0));
            // The panel shows before the lists arrive, so the test waits separately for both
            // stored lists.
            waitFor("the category lists", () -> SharedPref.get_string(app, "category_list").contains("JEE Main")
                    && SharedPref.get_string(app, "preparing_fors").contains("qualifications"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Once the user is marked verified, a fresh launch skips the panel and starts
        // HomeActivity.
        SharedPref.store_string(app, "user_verified", "verified");
        OptionsActivity next = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        started(next, HomeActivity.class);
        assertEquals(View.GONE, next.findViewById(R.id.details).getVisibility());
    }

    @Test
    public void registeringChoosesAnExamThenOpensLogin() throws Exception {
        SelectExamActivity none = Robolectric.buildActivity(SelectExamActivity.class).setup().get();
        // With no stored category list, the grid is empty, and Continue only shows a toast.
        assertEquals(0, ((GridView) none.findViewById(R.id.exams)).getAdapter().getCount());
        none.findViewById(R.id.continue_btn).performClick();
        assertEquals("Please choose your exam", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());

        SharedPref.store_string(app, "category_list", "{\"cats\":[{\"id\":1,\"name\":\"Class 10\"},{\"id\":2,\"name\":\"JEE Main\"}]}");
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        waitFor("the panel", () -> options.findViewById(R.id.details).getVisibility() == View.VISIBLE);
        options.findViewById(R.id.button1).performClick();
        // The captured intent is reused so the activity starts as the app would start it.
        SelectExamActivity select = Robolectric.buildActivity(SelectExamActivity.class, started(options, SelectExamActivity.class)).setup().get();
        GridView grid = (GridView) select.findViewById(R.id.exams);
        // The buttons exist only after the adapter has filled the grid, which happens on the
        // looper.
        waitFor("the exam buttons", () -> grid.getChildCount() == 2);
        assertEquals("JEE Main", ((Button) grid.getChildAt(1)).getText().toString());
        assertEquals(0xFF1C5FAB, ((Button) grid.getChildAt(1)).getCurrentTextColor());
        grid.getChildAt(0).performClick();
        // Clicking the second button after the first leaves only the second selected, so the
        // choice is single.
        grid.getChildAt(1).performClick();
        assertTrue(grid.getChildAt(1).isSelected());
        assertFalse(grid.getChildAt(0).isSelected());
        select.findViewById(R.id.continue_btn).performClick();
        started(select, LoginActivity.class);
        // The saved exam_id is the id of the second category in the stored list, not its position.
        assertEquals(2, SharedPref.get_int(app, "exam_id"));
    }

    @Test
    public void logInChecksItsFieldsRefusesAWrongPasswordAndTakesAKnownUserHome() throws Exception {
        // Counted before any request, so the final assertion can show login added no plain-http
        // request.
        int plain = plain("/users/app_user_login.json");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.password_field, "secret1");
        login.findViewById(R.id.login_btn).performClick();
        // The phone check comes first, so a set password still gets the blank-phone toast.
        assertEquals("Phone/email can not be blank!", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone_field, "9876543210");
        // "short" has 5 characters, one below the 6 the form requires.
        type(login, R.id.password_field, "short");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Password must have minimum 6 characters", ShadowToast.getTextOfLatestToast());
        type(login, R.id.password_field, "wrong-password");
        login.findViewById(R.id.login_btn).performClick();
        // A wrong password is only known after the server answers, so the test waits for the toast
        // instead of reading it at once.
        toast("Invalid phone/email or password");
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.password_field, "secret1");
        login.findViewById(R.id.login_btn).performClick();
        started(login, HomeActivity.class);
        assertEquals(1, SharedPref.get_int(app, "user_id"));
        assertEquals("Asha Rao", SharedPref.get_string(app, "user_name"));
        assertEquals("asha@mail.example", SharedPref.get_string(app, "user_email"));
        assertEquals("Pune", SharedPref.get_string(app, "user_location"));
        assertEquals(2, SharedPref.get_int(app, "preparingfor_id"));
        assertEquals("registered", SharedPref.get_string(app, "user_registered"));
        assertEquals("the password goes over https", plain, plain("/users/app_user_login.json"));

        login.findViewById(R.id.reset_password).performClick();
        started(login, VerifyPhoneActivity.class);
    }

    @Test
    public void aPasswordResetWithTheRightCodeLandsHomeAndTheNewPasswordLogsIn() throws Exception {
        // The sum covers both the code request and the verify path.
        int plain = plain("/users/app_user_request_otp.json") + plain("/users/app_user_verify_success.json");
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        Button button = (Button) verify.findViewById(R.id.verify);
        // Five digits fails the 10-digit phone check before the password is looked at.
        type(verify, R.id.phone_field, "91234");
        button.performClick();
        assertEquals("Please enter a valid 10 digit phone number!", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.phone_field, "9123456780");
        button.performClick();
        assertEquals("Password can not be blank", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.password_field, "newpass1");
        button.performClick();
        waitFor("the code field", () -> verify.findViewById(R.id.otp_field).getVisibility() == View.VISIBLE);
        assertEquals("VERIFY", button.getText().toString());
        // The confirmation dialog names both the phone and the account's stored email.
        String told = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(told, told.contains("9123456780") && told.contains("ravi@mail.example"));

        type(verify, R.id.otp_field, "wrong");
        button.performClick();
        assertEquals("Invalid OTP!", ShadowToast.getTextOfLatestToast());
        // The code is read straight from the activity's otp field, so no SMS is needed in this
        // test.
        type(verify, R.id.otp_field, verify.otp);
        button.performClick();
        started(verify, HomeActivity.class);
        assertEquals("verified", SharedPref.get_string(app, "user_verified"));
        assertEquals(plain, plain("/users/app_user_request_otp.json") + plain("/users/app_user_verify_success.json"));

        // A fresh login with the new password proves the reset changed it on the server.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_field, "9123456780");
        type(login, R.id.password_field, "newpass1");
        login.findViewById(R.id.login_btn).performClick();
        started(login, HomeActivity.class);
    }

    @Test
    public void aCodeBySmsVerifiesAnUnknownPhoneIsRefusedAndTheFormCanTurnToEmail() throws Exception {
        VerifyPhoneActivity reset = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        type(reset, R.id.phone_field, "9000000000");
        type(reset, R.id.password_field, "newpass2");
        reset.findViewById(R.id.verify).performClick();
        toast("This Phone number is not registered!");

        SharedPref.store_string(app, "user_email", "ravi@mail.example");
        // With only_phone set, the password field is hidden and one phone number is enough to
        // request a code.
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class,
                new Intent(app, VerifyPhoneActivity.class).putExtra("only_phone", true)).setup().get();
        assertEquals(View.GONE, verify.findViewById(R.id.password_field).getVisibility());
        type(verify, R.id.phone_field, "9123456780");
        verify.findViewById(R.id.verify).performClick();
        waitFor("the code field", () -> verify.findViewById(R.id.otp_field).getVisibility() == View.VISIBLE);
        // The code arrives as an SMS_RECEIVED broadcast, and the activity moves to HomeActivity
        // without the Verify button being pressed.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("9898989898", "Your sampleco code is " + verify.otp)});
        app.sendBroadcast(sms);
        started(verify, HomeActivity.class);
        assertEquals("verified", SharedPref.get_string(app, "user_verified"));

        verify.findViewById(R.id.verify_em_by_e).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        EditText phone = (EditText) verify.findViewById(R.id.phone_field);
        waitFor("the email form", () -> "Email Address".equals(String.valueOf(phone.getHint())));
        assertEquals("ravi@mail.example", phone.getText().toString());
        assertEquals(View.GONE, verify.findViewById(R.id.otp_field).getVisibility());
    }

    /** A GSM SMS-DELIVER PDU from a phone number, its text in UCS-2. */
    static byte[] smsPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The third byte is the sender's digit count, not its byte count.
        pdu.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x81});
        // Packs two digits per byte with the second digit in the high nibble; "98" gives (8 << 4)
        // | 9 = 0x89. The number must have an even digit count, or charAt(i + 1) throws.
        for (int i = 0; i < from.length(); i += 2) {
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(new byte[]{0x00, 0x08, 0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00});
        // UTF-16BE takes two bytes per character, so the length written next is in bytes. A
        // 30-character text gives 60.
        byte[] body = text.getBytes("UTF-16BE");
        pdu.write(body.length);
        pdu.write(body);
        return pdu.toByteArray();
    }
}
