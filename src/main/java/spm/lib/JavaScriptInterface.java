/*
 * Connects JavaScript running in a web page to native Android actions of the hosting activity:
 * page script calls the @JavascriptInterface methods, passing JSON strings that are turned into
 * Doubt and Attachment objects before another activity is started. The three connect methods fill
 * the shared fields current_doubt and attachments and then start HttpAsyncTask, which posts a
 * connect request off the UI thread and, in onPostExecute, reads those same fields to hand them to
 * WaitingActivity, so the fields must be set before execute is called. start_download either opens
 * an attachment already on external storage or runs Downloader, which streams it to disk and
 * reports progress in a notification. showRateDialog spaces out a rating prompt using timestamps
 * and choices kept through SharedPref, and reply_now opens an offline chat for a doubt built from
 * JSON.
 */
package spm.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gallatia.in.Analytics;

import clear.my.doubts.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import spm.activities.HomeActivity;
import spm.activities.OfflineChatActivity;
import spm.activities.PostQnActivity;
import spm.activities.WaitingActivity;
import spm.models.Attachment;

public class JavaScriptInterface {

	/**
	 * Source of context for every intent, dialog, toast, system service and SharedPref call in
	 * this class, including the nested tasks.
	 */
	private Activity activity;
	/**
	 * Stores the activity as given; every later call dereferences it, so it must not be null.
	 */
	public JavaScriptInterface(Activity activiy)
	{
		this.activity = activiy;
	}
	/**
	 * Post a new question
	 */
	@JavascriptInterface
	public void post_qn()
	{
		Intent intent = new Intent(activity,PostQnActivity.class);
		// The flag is stored as the int 1, whereas HttpAsyncTask stores a String under the same
		// key.
		intent.putExtra("reposting", 1);
		activity.startActivity(intent);
	}
	@JavascriptInterface
	public void open_app(String package_name,String Activity_name)
	{
		// Builds an explicit intent from the two names; any failure, such as no activity matching
		// that component, ends in a toast instead of an exception escaping to the page.
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(package_name, Activity_name));
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(activity, "Settings not found!!", Toast.LENGTH_SHORT).show();
		}
	}
	
	@JavascriptInterface
	public void show_later()
	{
		// The flag lives in a static field, so it is shared by every instance in the process.
		Analytics.is_later = true;
	}
	@JavascriptInterface
	public void dont_show_instruction()
	{
		// Persists the choice as the int 1 under this key.
		SharedPref.store_int(activity, "dont_show_instruction", 1);
	}
	@JavascriptInterface
	public void connect_to_others(String doubt_json , String last_session)
	{
		try
		{
			// The new session id is the current epoch time in milliseconds written as decimal
			// digits, so each call gets a value that grows over time.
			String sessi = System.currentTimeMillis()+"";
			JSONObject doubt = new JSONObject(doubt_json);
			
			// Replaces the shared field read later by HttpAsyncTask.onPostExecute; a second call
			// made before the first request returns changes what that earlier task forwards.
			current_doubt = new Doubt();				
			current_doubt.setDoubt_id(doubt.getInt("id"));
			current_doubt.setClosed(0);
			// The 'Z' is matched as a literal letter and no zone is set on the formatter, so the
			// time is read in the device's default zone; a bad string throws ParseException, which
			// is caught below and stops the request.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
			current_doubt.setCreated_at(df.parse(doubt.getString("created_at")).getTime());
			current_doubt.setQn_description(doubt.getString("description"));
			current_doubt.setQn_title(doubt.getString("title"));
			current_doubt.setTutor_id(0);
			current_doubt.setUser_id(doubt.getInt("user_id"));
			current_doubt.setUser_name(SharedPref.get_string(activity, "user_name"));
			current_doubt.setTutor_phone(doubt.getString("tutor_phone"));
			current_doubt.setSession_id(sessi);
			// get the list of attachements
			JSONArray doubt_attachments = doubt.getJSONArray("doubt_attachments");
			
			attachments = new ArrayList<>();
			for(int i=0;i<doubt_attachments.length();i++)
			{
				// Every array element must be a JSON object; anything else throws
				// ClassCastException, which aborts the whole call.
				JSONObject da = (JSONObject) doubt_attachments.get(i);
				Attachment a = new Attachment();
				a.setDoubt_id(current_doubt.getDoubt_id());
				a.setFile_name(da.getString("attachment_file_name"));
				// Both the path and the URL of the attachment come from the same "attachment_path"
				// value.
				a.setFile_path(da.getString("attachment_path"));
				a.setFile_size(da.getInt("attachment_file_size"));
				a.setFile_type(da.getString("attachment_content_type"));
				a.setFile_url(da.getString("attachment_path"));
				attachments.add(a);
			}
			// The arguments are the doubt id as text, the connect target and the session id;
			// passing three makes doInBackground add session_id to the body.
			new HttpAsyncTask().execute(current_doubt.getDoubt_id()+"","others",sessi);
		}
		catch (Exception e)
		{
			// A missing key, bad JSON or a bad date is only logged; the page gets no signal and no
			// request is made.
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the other connect methods, this one generates no session id and leaves the doubt's
	 * session id unset, reusing the id of an earlier session instead.
	 */
	@JavascriptInterface
	public void reconnect_to_tutor(String doubt_json , String last_session)
	{
		try
		{
			JSONObject doubt = new JSONObject(doubt_json);
			
			current_doubt = new Doubt();				
			current_doubt.setDoubt_id(doubt.getInt("id"));
			current_doubt.setClosed(0);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
			current_doubt.setCreated_at(df.parse(doubt.getString("created_at")).getTime());
			current_doubt.setQn_description(doubt.getString("description"));
			current_doubt.setQn_title(doubt.getString("title"));
			current_doubt.setTutor_id(0);
			current_doubt.setUser_id(doubt.getInt("user_id"));
			current_doubt.setUser_name(SharedPref.get_string(activity, "user_name"));
			current_doubt.setTutor_phone(doubt.getString("tutor_phone"));
			// get the list of attachements
			JSONArray doubt_attachments = doubt.getJSONArray("doubt_attachments");
			
			attachments = new ArrayList<>();
			for(int i=0;i<doubt_attachments.length();i++)
			{
				JSONObject da = (JSONObject) doubt_attachments.get(i);
				Attachment a = new Attachment();
				a.setDoubt_id(current_doubt.getDoubt_id());
				a.setFile_name(da.getString("attachment_file_name"));
				a.setFile_path(da.getString("attachment_path"));
				a.setFile_size(da.getInt("attachment_file_size"));
				a.setFile_type(da.getString("attachment_content_type"));
				a.setFile_url(da.getString("attachment_path"));
				attachments.add(a);
			}
			// last_session must be a JSON object string with a "session_id" key; otherwise the
			// exception is caught and nothing is sent.
			String session_id = new JSONObject(last_session).getString("session_id");
			// The reused session id reaches WaitingActivity as the "last_session_id" extra because
			// doInBackground records it in last_session_id.
			new HttpAsyncTask().execute(current_doubt.getDoubt_id()+"","last_tutor",session_id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as connect_to_others, except the connect target is "all".
	 */
	@JavascriptInterface
	public void connect_to_tutor(String doubt_json)
	{
		try
		{
			String sessi = System.currentTimeMillis()+"";
			JSONObject doubt = new JSONObject(doubt_json);
			
			current_doubt = new Doubt();				
			current_doubt.setDoubt_id(doubt.getInt("id"));
			current_doubt.setClosed(0);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
			current_doubt.setCreated_at(df.parse(doubt.getString("created_at")).getTime());
			current_doubt.setQn_description(doubt.getString("description"));
			current_doubt.setQn_title(doubt.getString("title"));
			current_doubt.setTutor_id(0);
			current_doubt.setUser_id(doubt.getInt("user_id"));
			current_doubt.setUser_name(SharedPref.get_string(activity, "user_name"));
			current_doubt.setTutor_phone(doubt.getString("tutor_phone"));
			current_doubt.setSession_id(sessi);
			// get the list of attachements
			JSONArray doubt_attachments = doubt.getJSONArray("doubt_attachments");
			
			attachments = new ArrayList<>();
			for(int i=0;i<doubt_attachments.length();i++)
			{
				JSONObject da = (JSONObject) doubt_attachments.get(i);
				Attachment a = new Attachment();
				a.setDoubt_id(current_doubt.getDoubt_id());
				a.setFile_name(da.getString("attachment_file_name"));
				a.setFile_path(da.getString("attachment_path"));
				a.setFile_size(da.getInt("attachment_file_size"));
				a.setFile_type(da.getString("attachment_content_type"));
				a.setFile_url(da.getString("attachment_path"));
				attachments.add(a);
			}
			new HttpAsyncTask().execute(current_doubt.getDoubt_id()+"","all",sessi);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Posts {doubt_id, connect_to, session_id} as JSON to the doubt's connect endpoint in
	 * doInBackground, then either reports an error or opens WaitingActivity in onPostExecute.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Blocks the screen from onPreExecute until onPostExecute has handled the response.
		 */
		ProgressDialog pd;
		/**
		 * Taken on the UI thread just before the request starts and passed on to WaitingActivity.
		 */
		long start_time = 0;
		int doubt_id;
		/**
		 * An empty string means no session id was sent; onPostExecute then omits the extra.
		 */
		String last_session_id = "";
        @Override
        protected void onPreExecute(){
			super.onPreExecute();
			start_time = System.currentTimeMillis();
			pd = new ProgressDialog(activity);
			pd.setMessage("Loading. Please wait...");
			// Not cancelable, so the user cannot leave the dialog until a response is handled.
			pd.setCancelable(false);
			pd.show();
			
		}

        @Override
        protected String doInBackground(String... args) {
        	String json = "";
            // Making HTTP request
            try {
                // defaultHttpClient
            	this.doubt_id = Integer.parseInt(args[0]);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://www.edu-portal.example/doubts/"+this.doubt_id+"/connect");
                JSONObject doubt = new JSONObject();
                doubt.put("doubt_id", doubt_id);
                doubt.put("connect_to", args[1]);
                
                // add last_session_id only when available.
                if(args.length==3)
                {
                	doubt.put("session_id", args[2]);
                	last_session_id = args[2];
                }
                
                StringEntity se = new StringEntity(doubt.toString());
                 
                // set httpPost Entity
                httpPost.setEntity(se);
                 
                // Set some headers to inform server about the type of the content   
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-Type", "application/json");
                
                // A blocking network call, which is why it sits in doInBackground.
                HttpResponse httpResponse = httpClient.execute(httpPost);
                System.out.println("REsp : "+httpResponse);
                // read the response body
                HttpEntity entity = httpResponse.getEntity();
                // With no response body, json stays empty.
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    json = convertStreamToString(instream);
                    instream.close();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
           // Returns "" on any failure; in onPostExecute, new JSONObject("") then throws and the
           // "Unable to connect" toast is shown.
           return json;
        }
        @Override
        protected void onPostExecute(String result) {
        	try{
	        	JSONObject json = new JSONObject(result);
	        	// Any JSON object without an "error" key counts as success, whatever the HTTP
	        	// status was.
	        	if(json.has("error"))
	        	{
	        		// An error text containing "recharge" opens the recharge dialog; any other
	        		// error is shown as a trimmed toast.
	        		if(json.getString("error").contains("recharge"))
	        			show_recharge_option(json.getString("error"));
	        		else
	        			Toast.makeText(activity, "Error "+SharedPref.trim_errors(json.toString()), Toast.LENGTH_LONG).show();
	        	}   			
	        	else
	        	{
	        		// Passes the shared doubt and attachment list, serialized in a Bundle under
	        		// "extra", together with start_time.
	        		Intent intent = new Intent(activity,WaitingActivity.class);	        		
	        		Bundle b = new Bundle();
		    		 intent.putExtra("reposting", "reposting");
		    		 b.putSerializable("doubt", current_doubt);
		    		 b.putSerializable("attachments", attachments);
		    		 intent.putExtra("extra", b);
		    		 intent.putExtra("start_time", start_time);
		    		 if(!last_session_id.equals(""))
		    		 {
		    			 intent.putExtra("last_session_id", last_session_id);
		    		 }
		    		 activity.startActivity(intent);
	        	}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        		Toast.makeText(activity, "Unable to connect. Please try again.", Toast.LENGTH_LONG).show();
        	}
        	// Reached after both branches and after a caught exception, so the dialog always
        	// closes once a response is handled.
        	pd.dismiss();
	}}
	/**
	 * Written by the connect methods and read in HttpAsyncTask.onPostExecute; they hold only the
	 * data of the most recent request.
	 */
	Doubt current_doubt;
	ArrayList<Attachment> attachments;
	/**
	 * Opens the stored copy of an attachment if one exists, otherwise downloads it from path into
	 * the app's questions folder on external storage.
	 */
	@JavascriptInterface
	public void start_download(String path,String content_type,String attachment_id,String file_size, String file_name)
	{
	        new File(Environment.getExternalStorageDirectory()+"/GALLATIA/questions/").mkdirs();

	      // Example: attachment_id "12" and file_name "notes.pdf" give
	      // ".../questions/12_notes.pdf" under the external storage root.
	      String file_path = Environment.getExternalStorageDirectory()+"/GALLATIA/questions/"+attachment_id+"_"+file_name;

	      // A file name that resolves outside the folder, e.g. one containing "../", makes the
	      // call return without any message.
	      if(!isInsideFolder(new File(Environment.getExternalStorageDirectory()+"/GALLATIA/questions/"), new File(file_path)))
	      {
	             return;
	      }



	      // Any existing file with that name is opened at once without a new download, which is
	      // why Downloader deletes partial files on failure.
	      if(new File(file_path).exists())
	      {
	             openFile(new File(file_path));
	      }
	      else
	      {
	            mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	            mBuilder = new NotificationCompat.Builder(activity);
                mBuilder.setContentTitle("Download")
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_launcher);

	            // Downloader takes the source URL first and the local target path second.
	            new Downloader().execute(path, file_path); 
	      }
	}
	
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so a sibling such as "questions2/x" does not match the prefix "questions"; e.g.
	 * ".../questions/../x" becomes ".../x" and returns false. An IOException also returns false,
	 * so the download is refused.
	 */
	private static boolean isInsideFolder(File dir, File file)
	{
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private String getMimeType(String url) 
    {
        String type = null;
        // Takes the text after the last dot, e.g. ".../12_report.pdf" gives "pdf" and thus
        // "application/pdf"; a path with no dot uses the whole string as the extension, and the
        // lookup result may be null.
        String[] Url = url.split("\\.");
        String extension = Url[Url.length-1];
        if (extension != null) 
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
	 public void openFile(File url) {

		    // Create URI
		    Uri uri = Uri.fromFile(url);

		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    // Check what kind of file you are trying to open, by comparing the url
		    // with extensions.
		    // When the if condition is matched, the correct intent
		    // (mime) type is set, so android knows what application to use to open the
		    // file
		    if (url.toString().contains(".doc") || url.toString().contains(".docx")) {
		        // Word document
		        intent.setDataAndType(uri, "application/msword");
		    } else if (url.toString().contains(".pdf")) {
		        // PDF file
		        intent.setDataAndType(uri, "application/pdf");
		    } else if (url.toString().contains(".ppt") || url.toString().contains(".pptx")) {
		        // Powerpoint file
		        intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
		    } else if (url.toString().contains(".xls") || url.toString().contains(".xlsx")) {
		        // Excel file
		        intent.setDataAndType(uri, "application/vnd.ms-excel");
		    } else if (url.toString().contains(".zip") || url.toString().contains(".rar")) {
		        // Archive file
		        intent.setDataAndType(uri, "application/zip");
		    } else if (url.toString().contains(".rtf")) {
		        // RTF file
		        intent.setDataAndType(uri, "application/rtf");
		    } else if (url.toString().contains(".wav") || url.toString().contains(".mp3") || url.toString().contains(".m4a")) {
		        // WAV audio file
		        intent.setDataAndType(uri, "audio/x-wav");
		    } else if (url.toString().contains(".gif")) {
		        // GIF file
		        intent.setDataAndType(uri, "image/gif");
		    } else if (url.toString().contains(".jpg") || url.toString().contains(".jpeg") || url.toString().contains(".png")) {
		        // JPG file
		        intent.setDataAndType(uri, "image/jpeg");
		    } else if (url.toString().contains(".txt")) {
		        // Text file
		        intent.setDataAndType(uri, "text/plain");
		    } else if (url.toString().contains(".3gp") || url.toString().contains(".mpg") || url.toString().contains(".mpeg") || url.toString().contains(".mpe") || url.toString().contains(".mp4") || url.toString().contains(".avi")) {
		        // Video files
		        intent.setDataAndType(uri, "video/*");
		    } else {
		        // unknown extension: Android will show all applications installed on the device
		        // so the user can choose which application to use
		        intent.setDataAndType(uri, "*/*");
		    }

		   // Opens the viewer in a new task.
		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   activity.startActivity(intent);
		}
	 /**
	  * Called from HttpAsyncTask.onPostExecute with the server's error text. The positive button
	  * opens HomeActivity with a recharge link built from the stored user id; the negative button
	  * just closes the dialog.
	  */
	 public void show_recharge_option(String msg){
		 	final Activity act = activity;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.Base_Theme_AppCompat_Light_Dialog);
			builder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("RECHARGE NOW",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent app_intent = new Intent(act,HomeActivity.class);
					// The stored "user_id" int is inserted into the link path.
					app_intent.putExtra("link", "http://m.edu-portal.example/users/"+
										SharedPref.get_int(act, "user_id")+"/recharge");
					act.startActivity(app_intent);
				}
			}).setNegativeButton("CLOSE",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		 }
	 /**
		 * Downloads an attachment and shows the progress in a notification
		 */
			private class Downloader extends AsyncTask<String, Integer, String>
			{
					NotificationCompat.Builder mBuilder;
			     NotificationManager mNotifyManager;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();

				            // Created on the UI thread before the background work starts, since
				            // onProgressUpdate and onPostExecute need them.
				            mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                mBuilder = new NotificationCompat.Builder(activity);
                                mBuilder.setContentTitle("Downloading ")
                                        .setContentText("Download in progress")
                                        .setSmallIcon(R.drawable.ic_launcher);
				            Toast.makeText(activity, "Downloading...", Toast.LENGTH_SHORT).show();
					}
					@Override
					protected String doInBackground(String... params) {
						URL url;
						try {
							url = new URL(params[0]);
							
							try {
								HttpURLConnection con = (HttpURLConnection)url.openConnection();
								InputStream is = con.getInputStream();
								String pathl = params[1];
								FileOutputStream fos = new FileOutputStream(pathl);
								byte[] data = new byte[1024];
								int count = 0;
								long total = 0;
								// The length is -1 when the server sends none; every progress step
								// below is then skipped.
								int lenghtOfFile = con.getContentLength();
								while((count=is.read(data))!=-1)
								{
									total+=count;
									// The product total*100 is taken as a long before the cast, so
									// large files do not overflow; e.g. 512 of 2048 bytes gives
									// 25.
									int len = lenghtOfFile > 0 ? (int) ((total*100)/lenghtOfFile) : 0;
									// Only multiples of 5 are published, and several reads can map
									// to the same value, so a step may be reported more than once
									// or skipped; e.g. with 1024-byte reads of a 2048-byte file,
									// 50 and then 100 are sent.
									if(len%5==0 && lenghtOfFile > 0)
									publishProgress(len);
									fos.write(data, 0, count);

								}
								// Publishes the final percentage once more; it is 100 when the
								// body length matches the header.
								if(lenghtOfFile > 0) publishProgress((int) ((total*100)/lenghtOfFile));
								is.close();
								fos.flush();
								fos.close();
							} catch (Exception e) {
								// Any read or write failure deletes the partial file so
								// start_download does not later open it as complete, then returns
								// null to signal failure.
								e.printStackTrace();
								new File(params[1]).delete();
								return null;
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
							return null;
						}

						// The local path is returned as the success result for onPostExecute.
						return params[1];
					}
					@Override
					protected void onProgressUpdate(Integer... progress) {
                        // A determinate bar with a maximum of 100, matching the percentages
                        // computed above.
                        mBuilder.setProgress(100, progress[0], false);
                        // Always uses the outer id of 1, so each update replaces the same
                        // notification, and two downloads running together share it.
                        mNotifyManager.notify(id, mBuilder.build());

					}
					@Override
					protected void onPostExecute(String result) {
                        // Removes the progress bar
                        mBuilder.setProgress(0,0,false);
                        // A null result means the download failed: the bar is removed and the text
                        // changed.
                        if (result == null) {
                            mNotifyManager.notify(id, mBuilder.setContentText("Download failed").build());
                            return;
                        }
                        mBuilder.setContentText("Download complete. Click to open");
                        Toast.makeText(activity, "Download completed", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        File file = new File(result);
                        // The MIME type here comes from getMimeType's extension lookup, not from
                        // openFile's substring table.
                        intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getAbsolutePath()));
                        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                        mBuilder.setContentIntent(pIntent);
                        // Tapping the notification opens the file and removes the notification.
                        mBuilder.setAutoCancel(true);
                        // id allows you to update the notification later on.
                        mBuilder.setProgress(0,0,false);
                        mNotifyManager.notify(id, mBuilder.build());
					}
			}

	    // use this as an ID so that notifications can be updated
        int id = 1;
		/**
		 * Set in start_download; Downloader uses its own fields of the same names instead.
		 */
		private NotificationCompat.Builder mBuilder;
		private	NotificationManager mNotifyManager;


	/**
	 * Reads line by line and appends "\n" after each line, so "\r\n" endings become "\n" and the
	 * result ends with a newline; on an IOException it returns whatever was read up to that point.
	 * The stream is closed here in every case.
	 */
	private static String convertStreamToString(InputStream is) {
	    
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	 public static final String PUBLISH_URL = "https://www.edu-portal.example/doubts/repost.json";
	 /**
     * Show the rate dialog.
     */
    @JavascriptInterface
    public void showRateDialog(){
    	// Returns early if the prompt was shown too recently: two hours after "Remind me later",
    	// otherwise eight hours after "No, thanks", otherwise one hour, counted from
    	// last_rate_shown. Because rate_later is checked first, its shorter gap applies even if
    	// "No, thanks" was chosen later. E.g. with rate_later set, 5,000,000 ms since the last
    	// showing is under 7,200,000 ms, so nothing is shown. The value "na" skips the time check.
    	try {
            final Context mContext = activity.getApplicationContext();
			if(SharedPref.get_int(mContext, "rate_later") == 1){
				if(!SharedPref.get_string(mContext, "last_rate_shown").equals("na")){
					// Parses the text written by Date.toString below; a failure is swallowed by
					// the empty catch, and no dialog appears.
					Date last = new Date(SharedPref.get_string(mContext, "last_rate_shown"));
					if(System.currentTimeMillis()-last.getTime()<2*60*60*1000)
						return;
				}					
			}
			else if(SharedPref.get_int(mContext, "dont_ask") == 1){

				if(!SharedPref.get_string(mContext, "last_rate_shown").equals("na")){
					Date last = new Date(SharedPref.get_string(mContext, "last_rate_shown"));
					if(System.currentTimeMillis()-last.getTime()<8*60*60*1000)
						return;
				}	
				
				
			}
			else
			{
				if(!SharedPref.get_string(mContext, "last_rate_shown").equals("na")){
					Date last = new Date(SharedPref.get_string(mContext, "last_rate_shown"));
					if(System.currentTimeMillis()-last.getTime()<1*60*60*1000)
						return;
				}
					
			}
			// The Dialog is built on the activity, which supplies the window, while its views use
			// the application context.
			final Dialog dialog1 = new Dialog(activity);
	        dialog1.setTitle("Rate Clear My Doubt App");
	        LinearLayout ll = new LinearLayout(mContext);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        
	        TextView tv = new TextView(mContext);
	        tv.setText("Did you find this app useful? Rate it 5. Thanks for your support!");
	        // The width is given in pixels.
	        tv.setWidth(240);
	        tv.setPadding(4, 0, 4, 10);
	        ll.addView(tv);
	        
	        Button b1 = new Button(mContext);
	        b1.setText("Rate Now");
	        b1.setOnClickListener(new android.view.View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
	                        .parse("market://details?id=clear.my.doubts")));
	                dialog1.dismiss();
	            }
	        });
	        ll.addView(b1);

	        Button b2 = new Button(mContext);
	        b2.setText("Remind me later");
	        b2.setOnClickListener(new android.view.View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// "Remind me later" and "No, thanks" each only set a flag that changes the
	            	// interval checked above; no button stops the prompt for good.
	            	SharedPref.store_int(mContext, "rate_later", 1);	                
	                dialog1.dismiss();
	            }
	        });
	        ll.addView(b2);


	        Button b3 = new Button(mContext);
	        b3.setText("No, thanks");
	        b3.setOnClickListener(new android.view.View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	SharedPref.store_int(mContext, "dont_ask", 1);
	                dialog1.dismiss();
	            }
	        });
	        ll.addView(b3);
	        // The timestamp is stored before the dialog is shown, so the interval runs from the
	        // time it was displayed, whichever button is pressed.
	        SharedPref.store_string(mContext, "last_rate_shown", new Date().toString());
	        dialog1.setContentView(ll);
	        dialog1.show();
        }
        catch (Exception e)
        {
        	
        }
    }
    /**
     * Builds a doubt from JSON that also carries user_name, tutor_name, user_channel and
     * session_id, marks each attachment as not downloaded with no local path, and opens
     * OfflineChatActivity. The local current_doubt hides the shared field, so a pending
     * HttpAsyncTask is not affected.
     */
    @JavascriptInterface
    public void reply_now(String doubt_json,int user_id )
    {
    	// Logs the whole received JSON at debug level.
    	Log.d("Doubt json ",doubt_json);
    	try {
			JSONObject json_recvd = new JSONObject(doubt_json);
			
			int doubt_id = json_recvd.getInt("id");
			String qn_title = json_recvd.getString("title");
			String qn_summary = json_recvd.getString("description");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
			long created_at = df.parse(json_recvd.getString("created_at")).getTime();
			
			/* A new doubt with null answer the state is 0 */
			Doubt current_doubt = new Doubt();
			current_doubt.setDoubt_id(doubt_id);
			current_doubt.setClosed(0);
			current_doubt.setCreated_at(created_at);
			current_doubt.setQn_description(qn_summary);
			current_doubt.setQn_title(qn_title);
			// The JSON's user_id set below replaces this value, so the doubt carries the id from
			// the page.
			current_doubt.setUser_id(SharedPref.get_int(activity,"user_id"));
			
			/* current_user */
			current_doubt.setUser_id(json_recvd.getInt("user_id"));
			current_doubt.setUser_name(json_recvd.getString("user_name"));
			current_doubt.setTutor_name(json_recvd.getString("tutor_name"));
			current_doubt.setUser_channel(json_recvd.getString("user_channel"));
			current_doubt.setSession_id(json_recvd.getString("session_id"));
			
			/* attachment list */
			JSONArray attachments = json_recvd.getJSONArray("doubt_attachments");
			ArrayList<Attachment> attachment_list = new ArrayList<>();
			for(int i=0;i<attachments.length();i++)
			{
				JSONObject att = attachments.getJSONObject(i);
				Attachment a = new Attachment();
				a.setIs_downloaded(false);
				a.setDoubt_id(current_doubt.getDoubt_id());
				a.setFile_name(att.getString("attachment_file_name"));
				a.setFile_path(null);
				// The size is read as a long here, while the connect methods read it with getInt.
				a.setFile_size(att.getLong("attachment_file_size"));
				a.setFile_type(att.getString("attachment_content_type"));
				a.setFile_url(att.getString("attachment_path"));
				attachment_list.add(a);
			}		
        	Intent intent = new Intent(activity,OfflineChatActivity.class);
			Bundle b = new Bundle();
    		b.putSerializable("doubt", current_doubt);
    		b.putSerializable("attachments", attachment_list);
			intent.putExtra("extra", b); 		
    		activity.startActivity(intent);
    	}
		catch (Exception e)
		{
			// Any missing key or parse error is only logged and no activity is opened.
			e.printStackTrace();
		}
		
    	
    }
}
