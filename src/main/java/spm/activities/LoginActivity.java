/*
 * Signs a user in by phone or email and password. A click validates the fields, then builds a GET
 * address with URL-encoded credentials, the stored exam id and registration id. HttpAsyncTask then
 * fetches it behind a progress dialog. A reply without "error" has its user profile stored in
 * shared preferences, and HomeActivity then replaces the whole task.
 */
package spm.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import clear.my.doubts.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;

public class LoginActivity extends ActionBarActivity {
 
	@Override
	public boolean onSupportNavigateUp(){
		this.finish();
		return true;
	}

	private final String LOGIN_URL= "https://m.app-host.example/users/app_user_login.json";
	Button login,reset_password;
	ProgressDialog pd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("SIGN IN");
		pd= new ProgressDialog(this);
		pd.setMessage("Loading..");
		setContentView(R.layout.activity_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		phone_field = (EditText)findViewById(R.id.phone_field);
		password_field = (EditText)findViewById(R.id.password_field);
		login = (Button)findViewById(R.id.login_btn);
		reset_password = (Button)findViewById(R.id.reset_password);

		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String phone = phone_field.getText().toString();
				String password = password_field.getText().toString();	
				String validated = validate(phone, password);
				// The stored "regId" is sent as the app_id parameter.
				String app_id = SharedPref.get_string(getApplicationContext(),"regId");
				if(validated!=null){
				   Toast.makeText(getApplicationContext(), validated,Toast.LENGTH_SHORT).show();
				}else{
				   // Read from "exam_id", whereas a successful login stores the server's value
				   // under "preparingfor_id".
				   int preparing_for_id = SharedPref.get_int(getApplicationContext(),"exam_id");
				   String url = LOGIN_URL+"?phone="+encode(phone)+"&password="+encode(password)+"&preparing_for_id="+preparing_for_id+"&app_id="+app_id;
				   new HttpAsyncTask().execute(url);	
				}
				
			}
		});
        
        reset_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent();
				 intent.setClass(LoginActivity.this,VerifyPhoneActivity.class);
				 startActivity(intent);
			}
		});
        
	}

	EditText phone_field,password_field;

	// Escapes a value for use in a query string
	private static String encode(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	//validate all fields before making request
	public String validate(String phone,String password){
		if (phone.equals("")) {
			return "Phone/email can not be blank!";
		}
		if (password.length()<6){
			return "Password must have minimum 6 characters";
		}
		return null;
	}


	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}
		@Override
		protected String doInBackground(String... urls) {
			return CatHelper.GET(urls[0]);
		}
		// onPostExecute parses the results
		@Override
		protected void onPostExecute(String result) {
			try {
					// Malformed JSON or any missing profile field lands in the catch below, which
					// shows a generic retry message.
					JSONObject json = new JSONObject(result);
                    if(json.has("error")){
                          // The raw server reply is shown to the user as the error text.
                          Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    }else{
						JSONObject user_profile = (JSONObject)json.get("user");
						int user_id = user_profile.getInt("id");
						String email = user_profile.getString("email");
						String phone = user_profile.getString("phone");
						String location = user_profile.getString("location");
						SharedPref.store_string(getApplicationContext(), "user_name", user_profile.getString("name"));
						SharedPref.store_int(getApplicationContext(), "user_id", user_id);
						SharedPref.store_string(getApplicationContext(),"user_email", email);
						SharedPref.store_string(getApplicationContext(),"user_phone", phone);
						SharedPref.store_string(getApplicationContext(),"user_location",location);
						// Defaults to 1 when the profile lacks preparing_for_id or it is JSON
						// null.
						int prep_id=1;
						if(user_profile.has("preparing_for_id") && !user_profile.isNull("preparing_for_id")){
							prep_id = user_profile.getInt("preparing_for_id");
						}
						SharedPref.store_int(getApplicationContext(),"preparingfor_id", prep_id);
						try {
							user_profile.getInt("phone_verified");
						} catch (Exception e) {
							
						}	
					  // Both flags are set on every successful login, and OptionsActivity uses
					  // them to skip straight to the home screen on later launches.
					  SharedPref.store_string(getApplicationContext(),"user_verified", "verified");
					  SharedPref.store_string(getApplicationContext(), "user_registered", "registered");
					  Intent intent = new Intent();
					  intent.setClass(LoginActivity.this, HomeActivity.class);
                      // Clearing the task removes the options and login screens, so Back from home
                      // exits instead of returning here.
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					  startActivity(intent);
					  finish();
					}
			}catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Unable to login. Please try again.", Toast.LENGTH_LONG).show();
			}
			// Runs after both the error branch and the catch, so the dialog always closes.
			pd.dismiss();
		}
	}
}
