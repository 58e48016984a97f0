/*
 * Runs a one-time-code flow in three modes picked from intent extras: forgot password, phone-only
 * verification and verification after registration. A click on "REQUEST CODE" validates the input
 * and sends a GET through HttpAsyncTask. When the reply holds a code and a user, the user fields
 * go to SharedPref, the button becomes "VERIFY" and an SmsReceiver watches incoming SMS for that
 * code. Typing the matching code, or the receiver finding it, sends a success request, and that
 * reply marks the account verified and opens HomeActivity. The button's label is the state that
 * decides which request a click sends.
 */
package spm.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import clear.my.doubts.R;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;

@SuppressLint("NewApi")
public class VerifyPhoneActivity extends ActionBarActivity {
    
    /**
     * Given a phone plus either a password or an email, this endpoint's reply is read for "otp"
     * and "user" keys in onPostExecute.
     */
    private static final String VERIFY_URL
            = "https://m.sampleco.example/users/app_user_request_otp.json";
    /**
     * Called once the code matches; onPostExecute looks for "verification_success" in its reply.
     */
    private static final String VERIFY_SUCCESS_URL
            = "https://m.sampleco.example/users/app_user_verify_success.json";

    EditText phone_field, password_field, otp_field;
    Button verify;
    ProgressDialog pd;
    /**
     * Code from the last request reply; while it is null or one character long, clicks on VERIFY
     * do nothing.
     */
    public String otp;
    LinearLayout alt_v;
    Timer timer;
    TextView title;
    boolean otp_recieved = false;
    /**
     * Set by stop_waiting; when true, validate checks nothing and the click handler stops
     * overwriting the stored "user_phone".
     */
    boolean verify_em = false;
    TextView verify_using_email;
    /**
     * Set on each successful code request, replacing and unregistering the previous one, and
     * unregistered again in onDestroy.
     */
    SmsReceiver sms_service;
    /**
     * Mode: 1 for phone only (no password, stored email sent instead), 2 after registration, 0 for
     * forgot password.
     */
    public int cont = 0;

    
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is no longer registered, so the call is
        // wrapped to let destruction finish.
        if (sms_service != null) try {
            unregisterReceiver(sms_service);
        } catch (Exception e) {

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // "only_phone" is checked first, so if both extras are true the mode is 1.
            if (getIntent().getBooleanExtra("only_phone", false)) cont = 1;
            else if (getIntent().getBooleanExtra("from_reg", false)) cont = 2;
        } catch (Exception e1) {

        }
        // Not cancelable, so the user cannot act while a request runs; HttpAsyncTask shows it
        // before the request and dismisses it after.
        pd = new ProgressDialog(this);
        pd.setMessage("Loading..");
        pd.setCancelable(false);
        setContentView(R.layout.activity_verify_phone);
        
        title = (TextView) findViewById(R.id.textView2);
        
        if (cont == 1) {
            setTitle("Verify Phone Number");
            title.setText("Please enter your phone number and then tap on request code");
        } else if (cont == 2) {
            setTitle("Verify Phone Number");
        } else {
            setTitle("FORGOT PASSWORD?");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        phone_field = (EditText) findViewById(R.id.phone_field);
        alt_v = (LinearLayout) findViewById(R.id.alternate_ver);
        // Prefills the phone unless the stored value is the "na" marker.
        if (!SharedPref.get_string(getApplicationContext(), "user_phone").equals("na")) phone_field.setText(SharedPref
                .get_string(getApplicationContext(), "user_phone"));

        password_field = (EditText) findViewById(R.id.password_field);
        // In phone-only mode the password is hidden, and validate skips its password checks for
        // cont 1.
        if (cont == 1) {
            password_field.setVisibility(View.GONE);
        }
        otp_field = (EditText) findViewById(R.id.otp_field);
        verify = (Button) findViewById(R.id.verify);

        verify_using_email = (TextView) findViewById(R.id.verify_em_by_e);

        verify_using_email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(VerifyPhoneActivity.this)
                        .setMessage("Do you really want to stop waiting for OTP?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                stop_waiting();
                            }
                        }).setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });


        verify.setText("REQUEST CODE");

        // The label picks the branch: "VERIFY" compares the typed code with otp, and any other
        // label validates and requests a code.
        verify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                if (b.getText().equals("VERIFY")) {
                    if (otp != null && otp.length() > 1) {
                        String entered_otp = otp_field.getText().toString();
                        // Exact match with no trimming, so with otp "4821" a typed " 4821" is
                        // rejected.
                        if (entered_otp.equals(otp)) {
                            // The stored phone was rewritten from the server's user.phone in
                            // onPostExecute, so this may differ from what was typed.
                            String phone = SharedPref.get_string(getApplicationContext(), "user_phone");
                            String url = VERIFY_SUCCESS_URL + "?phone=" + phone;
                            new HttpAsyncTask().execute(url);
                        } else {
                            Toast.makeText(getApplicationContext(), "Invalid OTP!", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {

                    String phone = phone_field.getText().toString();
                    String password = password_field.getText().toString();

                    String validated = validate(phone, password);

                    if (validated != null) {
                        Toast.makeText(getApplicationContext(), validated, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else {
                        // In email mode the field holds an email address, so it must not be saved
                        // as the phone.
                        if (!verify_em) SharedPref.store_string(getApplicationContext(), "user_phone", phone);
                        String url = VERIFY_URL + "?phone=" + Uri.encode(phone) + "&password=" + Uri.encode(password);
                        // Phone-only mode replaces the whole URL, sending the stored email in
                        // place of the password.
                        if (cont == 1) url = VERIFY_URL
                                + "?phone="
                                + Uri.encode(phone)
                                + "&email="
                                + Uri.encode(SharedPref.get_string(getApplicationContext(), "user_email"));
                        new HttpAsyncTask().execute(url);
                    }
                }

            }
        });
    }

    /**
     * Reuses phone_field for the email: it refills and re-enables it (a code request disables it),
     * hides code entry and resets the label so the next click requests a new code.
     */
    public void stop_waiting() {
        verify_em = true;
        title.setText("Please enter your email id and then tap on request code");
        phone_field.setText(SharedPref.get_string(getApplicationContext(), "user_email"));
        phone_field.setEnabled(true);
        phone_field.setHint("Email Address");
        verify.setText("REQUEST CODE");
        otp_field.setVisibility(View.GONE);
        alt_v.setVisibility(View.GONE);
        phone_field.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        Toast.makeText(getApplicationContext(), "Enter your email address", Toast.LENGTH_LONG).show();

    }

    /**
     * Returns the first failing rule's message, or null when all pass; in email mode it always
     * returns null.
     */
    public String validate(String phone, String password) {
        String s = null;

        if (!verify_em) {
            // Order matters: "98765abcde" passes the 10-character length check and then fails the
            // digits-only pattern with "Invalid phone number!".
            if (phone.equals("")) s = "Phone can not be blank!";
            else if (phone.length() != 10) s = "Please enter a valid 10 digit phone number!";
            else if (!phone.matches("[0-9]+")) s = "Invalid phone number!";
            else if (password.equals("") && cont != 1) s = "Password can not be blank";
            else if (password.length() < 6 && cont != 1) s = "Password must contain minimum 6 characters";
        }

        return s;
    }

    /**
     * Dismisses the loader, posts the toast to the UI thread and restarts at HomeActivity.
     */
    public void non_verified() {
        if (pd.isShowing()) pd.dismiss();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        "Did not recieve OTP, Failed to verify phone number. Please verify it later.",
                        Toast.LENGTH_LONG).show();
            }
        });

        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Holds the code to wait for, fixed when the receiver is built in onPostExecute.
     */
    class SmsReceiver extends BroadcastReceiver {

        String waiting_for_otp = "";

        public SmsReceiver(String otp) {
            waiting_for_otp = otp;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            try {
                if (bundle != null) {
                    // The SMS_RECEIVED broadcast carries raw PDU byte arrays under "pdus"; each is
                    // decoded and checked on its own, so parts of a long message are checked one
                    // by one.
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");
                    for (int i = 0; i < pdusObj.length; i++) {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        String senderNum = currentMessage.getDisplayOriginatingAddress();
                        String message = currentMessage.getDisplayMessageBody();
                        Log.d("SMS RECIEVEd", "SMS " + senderNum);
                        boolean is_valid = false;
                        // A message counts only if its sender address or body contains one of the
                        // fixed markers, ignoring case.
                        if (senderNum.toLowerCase().contains("sampleco")
                                || senderNum.toLowerCase().contains("othersender")
                                || message.toLowerCase().contains("sampleco")) is_valid = true;
                        // This returns instead of continuing, so the first PDU that fails the
                        // check ends the loop for the whole broadcast.
                        if (!is_valid) return;
                        String verificationCode = getVerificationCode(message);
                        Log.d("SMS RECIEVEd", "SMS otp checked");
                        // The match is handled on the UI thread because it shows a toast and
                        // starts an AsyncTask.
                        if (verificationCode.equals(this.waiting_for_otp)) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    otp_recieved = true;
                                    Toast.makeText(getApplicationContext(),
                                            "OTP Recieved...", Toast.LENGTH_LONG).show();
                                    String phone = SharedPref
                                            .get_string(getApplicationContext(), "user_phone");
                                    String url = VERIFY_SUCCESS_URL + "?phone=" + phone;
                                    new HttpAsyncTask().execute(url);
                                }
                            });

                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing "pdus" extra, is only logged and the broadcast is
                // dropped.
                Log.d("SMS", "Exception: " + e.getMessage());

            }

        }

        // the code is the last space-separated word of the message
        private String getVerificationCode(String message) {
            // "Your code is 4821" gives "4821"; with a trailing space, split drops the empty last
            // element, so the result is still "4821".
            String[] spl = message.split(" ");
            return spl[spl.length - 1];
        }
    }

    /**
     * Each instance runs one GET, and onPostExecute picks a branch from the keys in the JSON
     * reply.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up before the network
            // call starts.
            pd.show();
        }
        
        @Override
        protected String doInBackground(String... urls) {

            // Only the first URL is fetched; onPostExecute gets its result.
            return CatHelper.GET(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();

            try {
                // A reply that is not valid JSON goes to the JSONException branch below and shows
                // the retry toast.
                JSONObject json = new JSONObject(result);
                Log.d("Reg", "response received");
                // "otp" means a code was issued, "verification_success" means verification is
                // done, and anything else is reported as an invalid phone number.
                if (json.has("otp")) {
                    if (json.has("user")) {

                        // Server values overwrite the stored user fields, and the later success
                        // request reads the phone from here.
                        otp = json.getString("otp");
                        otp_field.setVisibility(View.VISIBLE);
                        // Locks the inputs so the code stays tied to the phone that requested it,
                        // until stop_waiting re-enables the field.
                        phone_field.setEnabled(false);
                        password_field.setEnabled(false);
                        verify.setText("VERIFY");
                        JSONObject user = (JSONObject) json.get("user");

                        SharedPref.store_int(getApplicationContext(), "user_id", user.getInt("id"));
                        SharedPref.store_string(getApplicationContext(), "user_email",
                                user.getString("email"));
                        SharedPref.store_string(getApplicationContext(), "user_phone",
                                user.getString("phone"));
                        SharedPref.store_string(getApplicationContext(), "user_name",
                                user.getString("name"));

                        // Dropping the old receiver first keeps an earlier request's receiver from
                        // reacting to a stale code.
                        if (sms_service != null) unregisterReceiver(sms_service);
                        sms_service = new SmsReceiver(otp);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
                        registerReceiver(sms_service, filter);
                        verify.setEnabled(true);

                        new AlertDialog.Builder(VerifyPhoneActivity.this)
                                .setMessage(
                                        "OTP has been sent to your phone number ("
                                                + SharedPref.get_string(
                                                getApplicationContext(), "user_phone")
                                                + ") and your registered email ( "
                                                + SharedPref.get_string(
                                                getApplicationContext(), "user_email")
                                                + " ) \nPlease enter it in the next screen.")
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();

                    } else {
                        Toast.makeText(getApplicationContext(), "This Phone number is not registered!",
                                Toast.LENGTH_LONG)
                                .show();
                        pd.dismiss();
                    }
                } else if (json.has("verification_success")) {
                    // These stored flags mark the user as registered and verified; the success
                    // request is only sent after the code matched.
                    SharedPref.store_string(getApplicationContext(), "user_registered", "registered");
                    SharedPref.store_string(getApplicationContext(), "user_verified", "verified");
                    Toast.makeText(getApplicationContext(),
                            "Account verified.. Go ahead and ask questions!", Toast.LENGTH_LONG)
                            .show();
                    Intent intent = new Intent();
                    // Clears the task as in non_verified, so HomeActivity becomes the only screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(VerifyPhoneActivity.this, HomeActivity.class);
                    startActivity(intent);
                    // This still runs after startActivity because starting an activity does not
                    // stop the current method.
                    SharedPref.store_int(getApplicationContext(), "phone_verified", 1);
                    pd.dismiss();
                } else {

                    Toast.makeText(getApplicationContext(), "Invalid phone number",
                            Toast.LENGTH_LONG)
                            .show();
                    pd.dismiss();
                }

            } catch (JSONException e) {
                // The dialog is already dismissed at the top of onPostExecute; dismissing again
                // here leaves it hidden either way.
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Verification failed.. Please try again..",
                        Toast.LENGTH_LONG)
                        .show();
                e.printStackTrace();
            }
        }

    }

}
