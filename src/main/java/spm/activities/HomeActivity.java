/*
 * Hosts the signed-in home screen, which shows server pages in a QuestionsFragment inside
 * flContent, with a toolbar and a navigation drawer around it. onCreate stores the registration
 * id, starts the listener service and posts the app version. It then builds the home address and
 * shows it, wires the toolbar icons, sets up the drawer, asks for media permissions and fetches
 * the unread-notification count. Drawer items and the notification icon all go through loadUrl,
 * which swaps contentFragment. The refresh icon and onResume then act on whatever fragment that
 * field holds. toggleProgress swaps the spinner and refresh icon while a page loads, and
 * showlogout wipes stored user details before returning to OptionsActivity.
 */
package spm.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gallatia.in.Analytics;
import gallatia.rabbitmq.Installation;
import gallatia.rabbitmq.RabbitmqListencerService;
import gallatia.volley.VolleySingleton;

import clear.my.doubts.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.applozic.mobicommons.commons.core.utils.ExUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import spm.fragments.QuestionsFragment;
import spm.lib.SharedPref;
import spm.lib.google_cloud_messaging;

public class HomeActivity extends AppCompatActivity {
	/**
	 * The fragment currently shown in flContent; each loadUrl replaces it, and the refresh
	 * listener and onResume read it.
	 */
	Fragment contentFragment;
	private DrawerLayout drawerLayout;
	private Toolbar toolbar;
	private ImageView notification,refresh;
	private ProgressBar webProgress;

	private static final String REGISTER_URL = "https://www.app-host.example/users/update_version.json";
    private TextView notification_count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

        google_cloud_messaging.storeRegIdinSharedPref(getApplicationContext(),Installation.id(getApplicationContext()));
        startService(new Intent(getApplicationContext(), RabbitmqListencerService.class));
		toolbar=(Toolbar) findViewById(R.id.toolbar);
		webProgress = (ProgressBar)toolbar.findViewById(R.id.progressBar);
		setTitle("HOME");

		SharedPref.get_string(getApplicationContext(),"last_v_updated");
		      //register with server about current version
		post_version();
		// The home address puts the stored user_id in the path and the stored app version in a
		// query parameter.
		String url = "http://m.app-host.example/users/"+SharedPref.get_int(getApplicationContext(),"user_id")+"/home?version="+SharedPref.get_version(getApplicationContext());
		// Device manufacturer and model are appended only while dont_show_instruction is not 1 and
		// Analytics.is_later is false.
		if(SharedPref.get_int(getApplicationContext(), "dont_show_instruction")!=1){
			if(!Analytics.is_later) url+= "&manufacturer="+Build.MANUFACTURER+"&phone_model="+Build.MODEL;
		}

		// A "link" extra in the launching intent replaces the whole address, so the version and
		// device parameters are dropped in that case.
		if(getIntent().hasExtra("link")){url = getIntent().getStringExtra("link");}

		contentFragment = new QuestionsFragment(url);
		        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.flContent, contentFragment, null);
				fragmentTransaction.commit();
		refresh = (ImageView)toolbar.findViewById(R.id.refresh_page);
		// Hidden at start; toggleProgress shows it again once loading ends.
		refresh.setVisibility(View.GONE);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Comparing class-name strings matches only an exact QuestionsFragment, not a
				// subclass, unlike the instanceof test in onResume.
				if(contentFragment.getClass().toString().equals(QuestionsFragment.class.toString())){
					QuestionsFragment current =(QuestionsFragment)contentFragment;
					current.getmWebView().reload();
				}
			}
		});

		notification = (ImageView)toolbar.findViewById(R.id.notification);
		notification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadUrl("http://www.app-host.example/users/" + SharedPref.get_int(getApplicationContext(), "user_id") + "/notifications");
				setTitle("Notification");
			}
		});
        notification_count = (TextView)toolbar.findViewById(R.id.notification_count_txt);

		// The toolbar must be the support action bar before initNavigationDrawer builds a drawer
		// toggle bound to it.
		setSupportActionBar(toolbar);
		initNavigationDrawer();

		// Permissions are requested only on Marshmallow or later, and only when at least one is
		// still missing; request code 1 is not handled in this class.
		int PERMISSION_ALL = 1;
		String[] PERMISSIONS = { android.Manifest.permission.CAMERA,android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE };
		if (ExUtils.hasMarshmallow()) {
		    if (!hasPermissions(this, PERMISSIONS)) {
		        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
		    }
		}
       update_notification_count();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Any exception is swallowed here, including the case where the WebView has no URL yet and
		// getUrl returns null.
		try{
			if(contentFragment!=null){
				if(contentFragment instanceof QuestionsFragment){
					QuestionsFragment current =(QuestionsFragment)contentFragment;
					// When the user comes back while an answer page ("view_ans") is shown and
					// history exists, the WebView steps back one page.
					if(current.getmWebView().getUrl().contains("view_ans")&&current.getmWebView().canGoBack()){
						current.getmWebView().goBack();
					}
				}
			}
		}catch(Exception e){}
	}

	/**
	 * Returns true below API 23 and when context or permissions is null; otherwise returns false
	 * at the first permission not granted.
	 */
	public static boolean hasPermissions(Context context, String...permissions) {
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
	       for (String permission : permissions) {
	           if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	               return false;
	           }
	       } 
	   } 
	   return true;
     }

	/**
	 * Asks the server for the user's unread-notification count; only a count above zero shows the
	 * badge, and a zero count or a failed request leaves the badge as it was.
	 */
	public void update_notification_count(){
              try {
					
						AsyncHttpClient client = new AsyncHttpClient();
							client.get("http://www.app-host.example/users/"+SharedPref.get_int(getApplicationContext(),"user_id")+"/notification_count.json", new AsyncHttpResponseHandler() {
			    	    @Override
			    	    public void onStart() {
			    	        
			    	    }

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					          try{
					            JSONObject json = new JSONObject(new String(response));	
					          	if(json.getInt("notification_count")>0){
					            // Copied into a local string so the Runnable below can capture it
					            // as an effectively final value.
					            String nt_cnt = ""+json.getInt("notification_count");
								// Posting through runOnUiThread keeps the TextView update on the
								// main thread, whichever thread delivers onSuccess.
								runOnUiThread(new Runnable() {
								   public void run() {
								   notification_count.setText(nt_cnt);
								   notification_count.setVisibility(View.VISIBLE);
								 }
								});
					           }
					          }catch(Exception e){
					          	e.printStackTrace();

					          } 
			            }

			    	    @Override
			    	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			    	            
			    	    }

			    	    @Override
			    	    public void onRetry(int retryNo) {
			    	    }

			    	    @Override
			    	    public void onFinish() {
			    	        
			    	    }
			    	
			      });                
		 }catch(Exception e){}

	}

    /**
     * Reports this install to the server with a form POST on the shared Volley queue. On success
     * it records the current time as a string under "last_v_updated"; on failure it only logs.
     */
    public void post_version(){
    	
        	StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                          System.out.println("Version posted");
                          SharedPref.store_string(getApplicationContext(),"last_v_updated",new Date().toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        System.out.println("Version post failed");
                        }
                        
                    }) {
                		
                        @Override
                        protected Map<String, String> getParams() {
                        	// Stays empty if the package lookup fails; otherwise it joins name and
                        	// code, e.g. versionName "1.2" and versionCode 5 give "1.2 5".
                        	String version = "";
                        	try{
                        		PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                                version = pInfo.versionName+" "+pInfo.versionCode;
                        	}catch(PackageManager.NameNotFoundException e){}
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("user_id", ""+SharedPref.get_int(getApplicationContext(),"user_id"));
                            // Sends whatever is stored under "fcm_token" at the moment Volley
                            // builds the request body.
                            params.put("fcm_token", SharedPref.get_string(getApplicationContext(),"fcm_token"));
                            params.put("version", version);
                            return params;
                        }
                    };

            RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
            requestQueue.add(stringRequest);
        
    }

	/**
	 * Sets up drawer item handling, the header email and the hamburger toggle. The item listener
	 * uses drawerLayout, which is assigned later in this method. This works because the listener
	 * only runs on a click, after setup has finished.
	 */
	public void initNavigationDrawer() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view); // Getting Navigation View object
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()  {

		    // This method will trigger on item Click of navigation menu
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				switch(menuItem.getItemId()){
				
					case R.id.home:
					  // Title is set after showhome so it overrides whatever the loaded page
					  // changed.
					  showhome();
					  setTitle("HOME");
					break;
					case R.id.notification:
					  loadUrl("http://www.app-host.example/users/"+SharedPref.get_int(getApplicationContext(),"user_id")+"/notifications");
					  setTitle("Notification");
					break;
					case R.id.live_qn: //live
					  // The live-question item opens a separate activity instead of loading a
					  // page, so the title and fragment stay unchanged.
					  Intent intent= new Intent(HomeActivity.this, PostQnActivity.class);
						startActivity(intent);
                    break;
					case R.id.billing: //billing
					  loadUrl("http://www.app-host.example/users/"+SharedPref.get_int(getApplicationContext(),"user_id")+"/wallet");
					  setTitle("WALLET");
					break;
					case R.id.support: //support
						loadUrl("http://m.app-host.example/cmd_supports/home?user_id=" + SharedPref.get_int(getApplicationContext(), "user_id"));
					break;
					case R.id.tnc:
						setTitle("T&C");
						loadUrl("http://m.app-host.example/doubts/tnc");
					break;
				}
				//Closing drawer on item click
				drawerLayout.closeDrawers();
				return true;
		    }
		});

		 // The email is read from the first (index 0) header view of the drawer.
		 TextView tv_email = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_email);
		 tv_email.setText(SharedPref.get_string(getApplicationContext(), "user_email"));

		// Initializing Drawer Layout and ActionBarToggle
		 drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.drawer_open, R.string.drawer_close){

		    @Override
		    public void onDrawerClosed(View drawerView) {
		        // Code here will execute once drawer is closed
		    	super.onDrawerClosed(drawerView);
		    }

		    @Override
		    public void onDrawerOpened(View drawerView) {
		        // Code here will execute once drawer is opened
		        super.onDrawerOpened(drawerView);
		    }
		  };

		// Setting the actionbarToggle to drawer layout
		drawerLayout.addDrawerListener(actionBarDrawerToggle);

		//calling sync state is necessay or else your hamburger icon wont show up
		actionBarDrawerToggle.syncState();
	}

	/**
	 * Shows a page by replacing flContent with a fresh QuestionsFragment. No back-stack entry is
	 * added, so Back does not return to the previous page, and contentFragment always points at
	 * the newest one.
	 */
	public void loadUrl(String url){
		contentFragment = new QuestionsFragment(url);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
		fragmentTransaction.replace(R.id.flContent, contentFragment, null);
		fragmentTransaction.commit();
	}

	/**
	 * Builds a tutor question list from the stored tutor_id. Only the exact string "Live" selects
	 * live questions; any other value, including different case, selects "ican".
	 */
	public void showQns(String qn_type){
		int tutor_id = SharedPref.get_int(getApplicationContext(),"tutor_id");
		String url = "http://m.app-host.example/tutors/"+tutor_id+"/doubts?qn_type=";
		if(qn_type.equals("Live")) {
			url += "live";
			setTitle("LIVE QUESTIONS");
		}else {
			url += "ican";
			setTitle("I CAN ANS QNS");
		}
		loadUrl(url);
	}

	public void showhome(){
		// Unlike the address built in onCreate, this one carries no version or device parameters.
		String url = "http://m.app-host.example/users/"+SharedPref.get_int(getApplicationContext(),"user_id")+"/home";
		loadUrl(url);
	}

	/**
	 * Asks for confirmation; on yes, it clears stored details, then starts OptionsActivity with
	 * NEW_TASK|CLEAR_TASK. Back therefore cannot return to this screen.
	 */
	public void showlogout(){
		new AlertDialog.Builder(this)
		    .setTitle("Are you sure?")
		    .setMessage("Do you want to log out now?")
		    .setNegativeButton(android.R.string.no, null)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface arg0, int arg1) {
		           arg0.dismiss();
		           clear_all();
		           	Intent intent = new Intent(HomeActivity.this,OptionsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
		        }
		    }).create().show();		
	}

	/**
	 * Clears the "UserDetails" preferences file with a synchronous commit, so the data is gone
	 * before the next screen starts. It then messages the listener service.
	 */
	public void clear_all(){
		SharedPreferences settings = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		toggle_tutor_status(0);
	}
	public void showSupport(){
		new AlertDialog.Builder(this,R.style.Base_Theme_AppCompat_Light_Dialog)
		    .setTitle("Support")
		    .setMessage("For any assistance email us at - contact@helpdesk.example")
		    .setCancelable(false)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface arg0, int arg1) {
		           arg0.cancel();    
		        }
		    }).create().show();
	}

	/**
	 * Sends what=0 with the text "toggle status" to the service handler. The message is dropped
	 * when the service has not published a handler yet.
	 */
	public void toggle_tutor_status(int status){
		Message msg = new Message();
		msg.what = 0;
		msg.obj = "toggle status";
		if(RabbitmqListencerService.mMyServiceHandler!=null){
			RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
		}
	}
    /**
     * Keeps the spinner and the refresh icon mutually exclusive: one is visible exactly when the
     * other is gone.
     */
    public void toggleProgress(boolean show){
		if(show){ webProgress.setVisibility(View.VISIBLE); refresh.setVisibility(View.GONE);}
		else{ webProgress.setVisibility(View.GONE);refresh.setVisibility(View.VISIBLE);}
	}
}
