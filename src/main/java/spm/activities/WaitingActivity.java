/*
 * Keeps the student on a waiting screen after a question is posted, until a matching pair of
 * session broadcasts arrives or 90 seconds pass. onCreate reads the doubt and its attachments from
 * the launching intent, reports user state 1 to the server, logs progress jobs, starts a
 * close-check service, and registers three broadcast receivers and a timeout timer. A
 * session_connected broadcast for the same doubt records the tutor's details and sends a
 * connect_confirmed message through the messaging service handler. A later session_confirmed
 * broadcast opens the chat screen and finishes this one. onDestroy cancels the timer, reports
 * state 0, stops the service and unregisters whichever receivers are still registered.
 */
package spm.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import gallatia.in.Analytics;
import gallatia.rabbitmq.Installation;
import gallatia.rabbitmq.RabbitmqListencerService;
import gallatia.volley.VolleySingleton;

import clear.my.doubts.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.Doubt;
import spm.lib.SharedPref;
import spm.models.Attachment;
import spm.services.WaitingCloseCheckService;

public class WaitingActivity extends AppCompatActivity {
  /**
   * Also serves as a flag: the timeout task sets it to null after unregistering both session
   * receivers, so onDestroy knows not to unregister them again.
   */
  SessionConnectedReciever myReceiver;
  SessionConfirmedReciever confirm_reciever;
  ArrayList<Attachment> doubt_attachments;
  ConnectionReciever connection_reciever;
  Doubt current_doubt;
  Timer timer;
  /**
   * Lets ConnectionReciever stay silent on the first "connected" broadcast it gets, so only later
   * reconnections are toasted and logged.
   */
  private boolean is_first_time = true;
  /**
   * Stays empty unless the intent carries an earlier session id; a non-empty value is copied onto
   * the doubt and forwarded to the chat screen.
   */
  String last_session_id = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_waiting);
    Analytics.getInstance().set_waiting(true);
    (new InitTrueTimeAsyncTask(getApplicationContext())).execute();
    new NotificationAsyncTask().execute();
    Bundle extra = getIntent().getBundleExtra("extra");

    // The launching intent must carry an "extra" bundle holding a Doubt under "doubt" and an
    // attachment list under "attachments"; open_chat reads the same bundle again later.
    current_doubt = (Doubt) extra.getSerializable("doubt");
    doubt_attachments = (ArrayList<Attachment>)extra.getSerializable("attachments");

    // Done before any job is logged so that every entry below carries the earlier session id
    // rather than the doubt's own.
    if(getIntent().hasExtra("last_session_id")){
      last_session_id = getIntent().getStringExtra("last_session_id");
      current_doubt.setSession_id(last_session_id);
    }

    // State 1 is sent on entry and state 0 in onDestroy, so the server sees both ends of the wait.
    pushUserState(getApplicationContext(),current_doubt.getDoubt_id(),1);
    String msg = "Posted New Question";
    if(getIntent().hasExtra("reposting"))
      msg = "Connecting back to tutor";

    // Both entries share the same timestamp, the caller's "start_time" or the current time when
    // that extra is absent, so they record the moment of posting rather than the moment this
    // screen opened.
    SharedPref.add_job(getApplicationContext(),current_doubt.getDoubt_id(),"Student",msg, getIntent().getLongExtra("start_time", System.currentTimeMillis()),SharedPref.get_int(getApplicationContext(),"user_id"),current_doubt.getSession_id());
    SharedPref.add_job(getApplicationContext(),current_doubt.getDoubt_id(),"Student","Waiting for tutors", getIntent().getLongExtra("start_time", System.currentTimeMillis()),SharedPref.get_int(getApplicationContext(),"user_id"), current_doubt.getSession_id());
    // The service only receives the doubt id and is stopped in onDestroy, so it lives exactly as
    // long as this screen.
    Intent intent = new Intent(this, WaitingCloseCheckService.class);
    intent.putExtra("doubt_id",current_doubt.getDoubt_id());
    startService(intent);
    IntentFilter filter = new IntentFilter("gallatia.in.session_connected");
    myReceiver = new SessionConnectedReciever();
    IntentFilter cfilter = new IntentFilter("gallatia.in.session_confirmed");
    confirm_reciever = new SessionConfirmedReciever();
    connection_reciever = new ConnectionReciever();
    IntentFilter cfilter2 = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    registerReceiver(connection_reciever,cfilter2);
    registerReceiver(myReceiver, filter);
    registerReceiver(confirm_reciever,cfilter);
    // Give up waiting for a tutor after 90 seconds
    timer = new Timer();
    // The task runs on the timer's own thread; the lock on the activity pairs with the block in
    // onDestroy so the two session receivers are unregistered at most once. The dialog is built
    // through runOnUiThread because views may only be touched on the UI thread.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (WaitingActivity.this) {
          unregisterReceiver(myReceiver);
          unregisterReceiver(confirm_reciever);
          myReceiver = null;
        }

        runOnUiThread(new Runnable() {
          public void run() {
            SharedPref.add_job(getApplicationContext(), current_doubt.getDoubt_id(), "Student", "Waiting Timed out", System.currentTimeMillis(), SharedPref.get_int(getApplicationContext(), "user_id"), current_doubt.getSession_id());
            Analytics.getInstance().set_waiting(false);
            new AlertDialog.Builder(WaitingActivity.this, R.style.Base_Theme_AppCompat_Light_Dialog)
                    .setTitle("Timeout!")
                    .setMessage("Oops, looks like no tutor is online now. Sorry. Please connect back after sometime!")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(WaitingActivity.this, HomeActivity.class);
                        intent.putExtra("link", "http://m.tutorapp.example/users/" + SharedPref.get_int(WaitingActivity.this, "user_id") + "/doubts?qn_type=live");
                        // Clearing the task makes the home screen the only activity left, so back
                        // cannot return to this screen after a timeout.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                      }
                    })
                    .create()
                    .show();
          }
        });
      }
    },90000);
  }

  @Override
  protected void onDestroy() {
    // Cancelled first so the timeout cannot fire while the activity is being torn down.
    timer.cancel();
    Analytics.getInstance().set_waiting(false);
    pushUserState(getApplicationContext(),current_doubt.getDoubt_id(),0);
    stopService(new Intent(this, WaitingCloseCheckService.class));
    // A null myReceiver means the timeout task has already unregistered both session receivers.
    synchronized (this) {
      if(myReceiver != null) {
        unregisterReceiver(myReceiver);
        unregisterReceiver(confirm_reciever);
      }
    }
    if(connection_reciever != null)
      unregisterReceiver(connection_reciever);
    super.onDestroy();
  }

  @Override
  protected void onPause(){
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    showConfirm();
  }

  private void showConfirm(){
    new AlertDialog.Builder(this)
            .setTitle("Really Exit?")
            .setMessage("Are you sure you want to quit connecting?")
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                SharedPref.add_job(getApplicationContext(), current_doubt.getDoubt_id(), "Student", "Waiting closed by user", System.currentTimeMillis(), SharedPref.get_int(getApplicationContext(), "user_id"), current_doubt.getSession_id());
                finish();
              }
            })
            .create().show();
  }

  /**
   * Builds a Message with what = 1, a JSON body naming this doubt and this device's channel, and
   * the tutor's channel in its data bundle, then hands it to the service's static handler. Any
   * exception, including a handler that is not yet set, is swallowed with a console print, and
   * then no "H1 Sent" job is logged.
   */
  public void send_connect_confirmed(String tutor_channel){
    try{
      Message msg = new Message();
      msg.what = 1;
      JSONObject json = new JSONObject();
      json.put("message_type","connect_confirmed");
      json.put("doubt_id",current_doubt.getDoubt_id());
      json.put("user_channel", Installation.id(getApplicationContext()));
      msg.obj = json.toString();
      Bundle b = new Bundle();
      current_doubt.setTutor_channel(tutor_channel);
      b.putString("user_channel",tutor_channel);
      msg.setData(b);
      RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
      SharedPref.add_job(getApplicationContext(),current_doubt.getDoubt_id(),"Student","H1 Sent",System.currentTimeMillis(), SharedPref.get_int(getApplicationContext(),"user_id"),current_doubt.getSession_id());
    }catch (Exception e){
      System.out.println("EXCEPTION CONFIRMING....");
    }
  }


  /**
   * A broadcast for another doubt id is ignored and the wait continues. On a match, the doubt and
   * attachments are re-read from the launching intent's bundle and passed to the chat screen along
   * with any earlier session id.
   */
  public void open_chat(long doubt_id, String tutor_name){
    Intent intent = new Intent(this,ChatActivity.class);
    Bundle extra = getIntent().getBundleExtra("extra");
    if(current_doubt.getDoubt_id() != doubt_id){
      System.out.println("Different request");
    }else {
      timer.cancel();
      current_doubt = (Doubt)extra.getSerializable("doubt");
      doubt_attachments = (ArrayList<Attachment>)extra.getSerializable("attachments");
      Bundle b = new Bundle();
      b.putSerializable("doubt",current_doubt);
      b.putSerializable("attachments",doubt_attachments);
      intent.putExtra("extra", b);
      if(!last_session_id.equals("")){
        intent.putExtra("last_session_id",last_session_id);
      }
      startActivity(intent);
      finish();
    }
  }

  /**
   * Static so it can run without an instance; it posts {"state": state} to the doubt's user-state
   * endpoint and only logs the response or the error. Under Volley's DefaultRetryPolicy each retry
   * grows the timeout by itself times the multiplier, so with 10000 ms and multiplier 2 the waits
   * run 10 s, 30 s, 90 s and so on, for up to 10 retries.
   */
  public static void pushUserState(Context mContext, int doubt_id, int state){
    String url = "http://www.tutorapp.example/doubts/"+doubt_id+"/update_user_state";
    final JSONObject json = new JSONObject();
    try {
      json.put("state",state);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
            url,json, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        try {
          VolleyLog.v("Response:%n %s", response.toString(4));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {

              @Override
              public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
              }
            });

    req.setRetryPolicy(new DefaultRetryPolicy(10000, 10, 2));
    VolleySingleton.getInstance(mContext).getRequestQueue().add(req);

  }

  /**
   * Fetches the wallet balance on a background thread and returns it as a string, or null when the
   * response is not JSON with an integer "balance". onPostExecute runs on the UI thread and
   * reveals textView2 only when the balance is below 20, e.g. 15 shows it and 20 does not.
   */
  private class NotificationAsyncTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
      String nt_count = CatHelper.GET("http://m.tutorapp.example/users/"+SharedPref.get_int(getApplicationContext(),"user_id")+"/wallet_balance.json");
      String s=null;
      JSONObject noti_count = null;
      try {
        noti_count = new JSONObject(nt_count);
        s = ""+noti_count.getInt("balance");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return s;
    }


    @Override
    protected void onPostExecute(String s) {
      if(s != null){
        if(Integer.parseInt(s)<20){
          findViewById(R.id.textView2).setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Acts only when the broadcast's doubt id matches this doubt; a missing id reads as 0. A match
   * logs "H2 recieved" and moves on to the chat screen.
   */
  class SessionConfirmedReciever extends BroadcastReceiver {
    public SessionConfirmedReciever(){

    }
    @Override
    public void onReceive(Context context, Intent mintent) {
      if(mintent.getIntExtra("doubt_id",0) == current_doubt.getDoubt_id()){
        SharedPref.add_job(getApplicationContext(),current_doubt.getDoubt_id(),"Student","H2 recieved",System.currentTimeMillis(), SharedPref.get_int(getApplicationContext(),"user_id"),current_doubt.getSession_id());
        open_chat(mintent.getIntExtra("doubt_id",0),mintent.getStringExtra("user_channel"));
      }
    }
  }

  /**
   * On a matching doubt id, stores the tutor's channel, name and id on the current doubt, then
   * replies with connect_confirmed and marks waiting as finished in Analytics. The screen itself
   * stays open until the confirmation broadcast arrives or the timeout fires.
   */
  class SessionConnectedReciever extends BroadcastReceiver {
      public SessionConnectedReciever(){
      }
      @Override
      public void onReceive(Context context, Intent mintent) {
        if(mintent.getIntExtra("doubt_id",0) == current_doubt.getDoubt_id()){
          SharedPref.add_job(getApplicationContext(),current_doubt.getDoubt_id(),"Student","Accept Recieved", System.currentTimeMillis(), SharedPref.get_int(getApplicationContext(),"user_id"),current_doubt.getSession_id());
          current_doubt.setTutor_channel(mintent.getStringExtra("user_channel"));
          current_doubt.setTutor_name(mintent.getStringExtra("tutor_name"));
          current_doubt.setTutor_id(mintent.getIntExtra("tutor_id",0));
          send_connect_confirmed(mintent.getStringExtra("user_channel"));
          Analytics.getInstance().set_waiting(false);
        }
      }
    }

  /**
   * Registered for connectivity changes for the whole life of the screen and unregistered only in
   * onDestroy.
   */
  class ConnectionReciever extends BroadcastReceiver {

    public ConnectionReciever() {

    }

    @Override
    public void onReceive(Context context, Intent mintent) {
      final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      // Loss of connection is toasted and logged every time, while regaining it is reported only
      // after the first connected broadcast has been skipped.
      if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
        if (is_first_time) {
          is_first_time = false;
        } else {
          Toast.makeText(getApplicationContext(), "Connected to internet", Toast.LENGTH_SHORT).show();
          SharedPref.add_job(getApplicationContext(), current_doubt.getDoubt_id(), "Student", "Connected to internet", System.currentTimeMillis(), SharedPref.get_int(getApplicationContext(), "user_id"), current_doubt.getSession_id());
        }
      } else {
        Toast.makeText(getApplicationContext(), "No internet connection!", Toast.LENGTH_SHORT).show();
        SharedPref.add_job(getApplicationContext(), current_doubt.getDoubt_id(), "Student", "No internet connection", System.currentTimeMillis(), SharedPref.get_int(getApplicationContext(), "user_id"), current_doubt.getSession_id());
      }
    }
  }

}
