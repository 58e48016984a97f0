/*
 * Acts as the launch screen. It starts the UTC-offset fetch and a DownloadAsyncTask, and wires the
 * register and sign-in buttons. A background thread then pauses and decides the route. Users
 * already flagged as registered or verified go to HomeActivity after 2 s. Everyone else sees the
 * details panel after 3 s.
 */
package spm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import clear.my.doubts.R;

import spm.lib.SharedPref;

public class OptionsActivity extends Activity {

	/**
	 * The 5000 default is always overwritten by the thread before it is used.
	 */
	private int splash_time = 5000;
	private LinearLayout details;
	private TextView suport;
	private Thread mSplashThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
        //Fetch time offset from UTC
		new InitTrueTimeAsyncTask(getApplicationContext()).execute();

		new DownloadAsyncTask(this).execute("load_new");

		details = (LinearLayout)findViewById(R.id.details);
    	suport = (TextView) findViewById(R.id.support_ticket);
		suport.setMovementMethod(LinkMovementMethod.getInstance());
		suport.setText(R.string.link);
        final Button register_tutor= (Button) findViewById(R.id.button1);
		register_tutor.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OptionsActivity.this, SelectExamActivity.class);
				startActivity(intent);	
			}
		});
		
		Button login_tutor= (Button) findViewById(R.id.button2);
		login_tutor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OptionsActivity.this,LoginActivity.class);
				startActivity(intent);	
			}
		});
      
	
	 
	  mSplashThread = new Thread(){
	    @Override
	    public void run(){
	      // Either flag is enough, and "user_registered" is then set so both stay consistent on
	      // later launches.
	      if(SharedPref.get_string(getApplicationContext(),"user_registered").equals("registered")||SharedPref.get_string(getApplicationContext(),"user_verified").equals("verified")){
              SharedPref.store_string(getApplicationContext(), "user_registered", "registered");
	          splash_time = 2000; 
	      }else{
	    	 splash_time = 3000; 
	      }
	      try {
	        // wait needs the monitor of this Thread object. Nothing in this class notifies it, so
	        // this acts as a timed pause.
	        synchronized(this){
	          wait(splash_time);
	        }
	      }
	      catch(InterruptedException e) {}
            // 2000 marks the known-user branch. The isFinishing check stops navigation if the user
            // already left this screen during the pause.
            if(splash_time==2000 && !isFinishing()){
            	Intent intent = new Intent();
				intent.setClass(OptionsActivity.this, HomeActivity.class);
				finish();
			    startActivity(intent);
            }else{
            	// View visibility must change on the main thread, so it is posted from this
            	// background thread.
            	runOnUiThread(new Runnable() {	
    			 public void run() {
	    			details.setVisibility(View.VISIBLE);
	    		 }
    			});
				
             } 	
	    }
	  };

	  mSplashThread.start();

	     
	}
}
