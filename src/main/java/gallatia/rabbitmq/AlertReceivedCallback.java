/*
 * Turns each message body delivered by the broker consumer into app actions: the bytes are decoded
 * as JSON, and messageReceived picks a branch by its message_type or content_type field. A new
 * doubt must pass a duplicate check, an age check and a tutor-busy check before it gets a
 * notification and an on-screen popup. Session and chat events are rebroadcast as intents limited
 * to this package, and invoices and tutor acceptances become notifications. Ping replies and busy
 * replies go back through the listener service's handler. A missing field or parse error stops
 * handling of that message, and the error is only printed.
 */
package gallatia.rabbitmq;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gallatia.in.Analytics;

import clear.my.doubts.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import spm.activities.ChatActivity;
import spm.activities.DoubtActivity;
import spm.activities.HomeActivity;
import spm.lib.NotificationDataSource;
import spm.lib.SharedPref;

public class AlertReceivedCallback implements IRabbitMQConsumerCallback{
	private static final String TAG = "Rabbit";
	/**
	 * Every method uses this context for notifications, preferences, broadcasts and the popup
	 * window.
	 */
	private Context context;
	public AlertReceivedCallback(Context context) {
		this.context = context;
	}
	public void messageReceived(byte[] message) {
		try {
			// Bytes are decoded with the platform default charset. The branches below are checked
			// in order, and the first one that matches handles the message.
			String raw_recieved = new String(message);
			JSONObject json_recvd = new JSONObject(raw_recieved);
			// Every field read in this branch is required, so if one is missing, getString or
			// getInt throws and the outer catch drops the message.
			if (json_recvd.has("message_type") && json_recvd.getString("message_type").equals("New Doubt")) {
				int doubt_id =  json_recvd.getInt("doubt_id");
				int user_id = json_recvd.getInt("user_id");
				String qn_title = json_recvd.getString("title");
				String qn_summary = json_recvd.getString("description");
				String session_id =  json_recvd.getString("session_id");
				String attachment_url = json_recvd.getString("attachment_url");
				String posted_by = json_recvd.getString("user_name");
				int cat_id = json_recvd.getInt("cat_id");
				String cat_name = json_recvd.getString("cat_name");
				// The 'Z' is quoted, so it is matched as a literal letter and the time is read in
				// the device's default time zone, not in UTC.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
				long created_at = df.parse(json_recvd.getString("created_at")).getTime();
				
				// A notification_id seen before ends handling. A new id is recorded at once, even
				// if the age check below later rejects the doubt.
				if(json_recvd.has("notification_id")) {
					NotificationDataSource nd = new NotificationDataSource(context);
					nd.open();
					if(nd.check_notification(json_recvd.getString("notification_id"))) {
						nd.close();
						return;
					} else {
						nd.create_notification(json_recvd.getString("notification_id"));
						nd.close();
					}
				}
				
				
				// Shift the creation time by +5:30 before checking how old the doubt is
				Calendar cal = Calendar.getInstance();
				cal.setTime(df.parse(json_recvd.getString("created_at")));
				cal.add(Calendar.HOUR, 5);
				cal.add(Calendar.MINUTE, 30);
				
				// 15 minutes is 900000 ms. For example, a created_at of 10:00:00 becomes 15:30:00,
				// so the doubt is shown only while the device clock reads 15:45:00 or earlier.
				long offset_duration = 15*60*1000;
				if(System.currentTimeMillis() - cal.getTime().getTime() > offset_duration) {
					System.out.println("Time not valid");
				} else {
					try {
						// A tutor marked busy within the last hour (3600000 ms) gets no alert, and
						// an older mark is cleared. Any error here, such as an unparsable
						// busy_since value, is ignored and the alert goes ahead.
						if(SharedPref.get_string(context, "busy_since") !=null) {
							
				            Date d = new Date(SharedPref.get_string(context, "busy_since"));
				            long current = System.currentTimeMillis();
				            if(current-d.getTime()<=1000*60*60) {
				            	System.out.println("tutor busy");
				            	return;
				            } else {
				            	SharedPref.store_string(context, "busy_since", null);
				            }
						}
					} catch(Exception e) {
						
					}
					// The stored id is carried into the notification and into the DoubtActivity
					// extras.
					long stored_doubt_id = this.store_doubt(json_recvd);
					this.show_plain_notification(qn_title, qn_summary, doubt_id, session_id, attachment_url, null, posted_by, user_id, cat_id, cat_name, stored_doubt_id, created_at);
				}
			} else if(json_recvd.has("message_type") && json_recvd.getString("message_type").equals("session_connected")) {
				int doubt_id =  json_recvd.getInt("doubt_id");
				String user_channel = json_recvd.getString("user_channel");
				String tutor_name = json_recvd.getString("tutor_name");
				
				String session_id = json_recvd.getString("session_id");
				int tutor_id = json_recvd.getInt("tutor_id");
				
				// If the app is not waiting for a tutor, the tutor is told that this user is busy.
				// Otherwise the session details go to receivers in this package.
				if(!Analytics.getInstance().is_waiting()) {
					this.send_busy(user_channel, doubt_id);
				} else {
					Intent intent = new Intent();
					// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach this app's receivers
					// even while the app is stopped, and setPackage limits delivery to this
					// package.
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					intent.setAction("gallatia.in.session_connected");
					intent.setPackage(context.getPackageName());
					intent.putExtra("session_id",session_id);
					intent.putExtra("doubt_id",doubt_id);
					intent.putExtra("tutor_name", tutor_name);
					intent.putExtra("user_channel", user_channel);
					intent.putExtra("tutor_id", tutor_id);
					intent.putExtra("tutor_phone", json_recvd.getString("tutor_phone"));
					context.sendBroadcast(intent);
				}
			} else if(json_recvd.has("message_type") && json_recvd.getString("message_type").equals("connect_confirmed")) {
				int doubt_id =  json_recvd.getInt("doubt_id");
				String user_channel =  json_recvd.getString("user_channel");
				// optString keeps a missing tutor_name from aborting the broadcast, unlike the
				// getString calls.
				String tutor_name = json_recvd.optString("tutor_name");
				
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.setAction("gallatia.in.session_confirmed");
				intent.setPackage(context.getPackageName());
				intent.putExtra("doubt_id",doubt_id);
				intent.putExtra("user_channel",user_channel);
				intent.putExtra("tutor_name",tutor_name);
				context.sendBroadcast(intent);
			} else if(json_recvd.has("content_type") && (json_recvd.getString("content_type").equals(ChatActivity.RABBIT_NEW_MSG) || json_recvd.getString("content_type").equals(ChatActivity.RABBIT_TYPING) || json_recvd.getString("content_type").equals(ChatActivity.RABBIT_MSG_DELIVERED) ||json_recvd.getString("content_type").equals(ChatActivity.RABBIT_CLOSE_SESSION))) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.setAction(ChatActivity.TUTOR_NEW_MSG_INTENT);
				intent.setPackage(context.getPackageName());
				intent.putExtra("msg_content", json_recvd.toString());
				context.sendBroadcast(intent);
			} else if(json_recvd.has("content_type") && json_recvd.getString("content_type").equals("invoice")) {
				// The invoice is recorded as a job for the current user, keyed by
				// doubt_session_id, before the notification is shown.
				SharedPref.add_job(context, json_recvd.getInt("doubt_session_id"), "Student", "Invoice recieved", System.currentTimeMillis(), SharedPref.get_int(context, "user_id"),json_recvd.getString("session_id") );
				this.invoice_notification(json_recvd.getInt("doubt_session_id"), json_recvd.getString("charge"));
			} else if(json_recvd.has("message_type") && json_recvd.get("message_type").equals("i_can_ans")) {
				this.i_can_ans_notification(json_recvd.getInt("doubt_id"),json_recvd.getInt("tutor_count"));
			} else if(json_recvd.has("content_type") && json_recvd.get("content_type").equals("ping")) {
				// The reply goes to the sender's channel and echoes its key back.
				this.reply(json_recvd.getString("source_channel"), json_recvd.getString("key"));
			} else if(json_recvd.has("content_type") && json_recvd.get("content_type").equals("heart_beat")) {
				System.out.println("RECIEVE BEAT");
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.setAction(ChatActivity.TUTOR_NEW_HB_INTENT);
				intent.setPackage(context.getPackageName());
				// getInt throws if beat_time is missing or not numeric, and then no broadcast is
				// sent.
				intent.putExtra("beat_time", json_recvd.getInt("beat_time"));
				context.sendBroadcast(intent);
				System.out.println("broadcasted");
			} else if(json_recvd.has("content_type") && json_recvd.get("content_type").equals("check_live")) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.setAction("gallatia.in.live_check");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			} else {
				// Any other message becomes a general notification. It needs notification_id, msg
				// and target_url. image_url is optional and stays null when absent.
				int notification_id = json_recvd.getInt("notification_id");
				String msg = json_recvd.getString("msg");
				String target_url =  json_recvd.getString("target_url");
				String image_url =  null;
				try {
					image_url =  json_recvd.getString("image_url");
				} catch(Exception e) {
					
				}
				this.show_plain_notification("CLEAR MY DOUBT", msg, notification_id, target_url, image_url);
			}
		} catch(Exception e) {
			System.out.println("Exception in notification");
			e.printStackTrace();
		}
	}
	/**
	 * Queues a user_busy message for the listener service to publish on the tutor's channel. It
	 * uses what=3 and the to_channel and msg_data bundle keys, the same shape reply uses. Any
	 * exception, including one from the handler, is dropped.
	 */
	public void send_busy(String tutor_channel, int doubt_id) {
		try {			
			Message msg = new Message();
			msg.what = 3;
			msg.obj = "Test";
			Bundle b = new Bundle();
			JSONObject json = new JSONObject();
			json.put("content_type", "user_busy");
			json.put("doubt_id", doubt_id);
			b.putString("to_channel", tutor_channel);
			b.putString("msg_data", json.toString());
			msg.setData(b);
			RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
		} catch(Exception e) {
			
		}
	}
	/**
	 * Tells the student how many tutors accepted a doubt. For example, a count of 1 gives "1 tutor
	 * has accepted your question" and a count of 3 gives "3 tutors have accepted your question.".
	 */
	public void i_can_ans_notification(int doubt_id, int count) {
		String tx = " tutors have accepted your question.";
		if(count ==1) {
			tx = " tutor has accepted your question";
		}
		String msg = count + tx;
		NotificationManager mNotificationManager =
		(NotificationManager) context.getSystemService(
		Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
		new NotificationCompat.Builder(context)
		.setContentTitle("GALLATIA Notification")
		.setColor(this.context.getResources().getColor(R.color.notification_color))
		.setLargeIcon(BitmapFactory.decodeResource(this.context.getApplicationContext().getResources(),R.drawable.ic_launcher))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg);
		mBuilder.setLights(Color.RED, 5000, 5000);
		mBuilder.setAutoCancel(true);
		mBuilder.setAutoCancel(true);
		// Only the first two alerts for a doubt vibrate and play a sound
		if(SharedPref.get_int(this.context, "d-"+doubt_id)<2) {
			mBuilder.setVibrate(new long[]{500,200,500,500,200,100});
			Uri audioURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(audioURI);
			// The incremented counter is saved in shared preferences under d-<doubt_id>, so the
			// limit holds across messages and app restarts.
			SharedPref.store_int(this.context, "d-"+doubt_id, SharedPref.get_int(this.context, "d-"+doubt_id)+1);
		}
		Intent app_intent = new Intent(context, HomeActivity.class);
		app_intent.putExtra("link", "http://m.tutorapp.example/doubts/" + doubt_id +"?user_id=" + SharedPref.get_int(this.context, "user_id"));
		
		// doubt_id is both the request code and the notification id, so a newer acceptance alert
		// replaces the older one for the same doubt. FLAG_UPDATE_CURRENT refreshes the intent's
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, doubt_id,
		app_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(doubt_id, mBuilder.build());
	}
	/**
	 * Unlike the acceptance alert, every invoice alert vibrates and plays a sound.
	 * doubt_session_id serves as the invoice number shown, the request code and the notification
	 * id.
	 */
	public void invoice_notification(int doubt_session_id, String charge) {
		String msg = "Thank you for using Clear My Doubts service. You have been charged Rs."+charge+" from your gallatia wallet. Invoice id is #" + doubt_session_id;
		NotificationManager mNotificationManager =
		(NotificationManager) context.getSystemService(
		Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
		new NotificationCompat.Builder(context)
		.setContentTitle("CLEAR MY DOUBT Invoice")
		.setColor(this.context.getResources().getColor(R.color.notification_color))
		.setLargeIcon(BitmapFactory.decodeResource(this.context.getApplicationContext().getResources(),R.drawable.ic_launcher))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg);
		mBuilder.setLights(Color.RED, 5000, 5000);
		mBuilder.setAutoCancel(true);
		mBuilder.setAutoCancel(true);
		
		mBuilder.setVibrate(new long[]{500,200,500,500,200,100});
		Uri audioURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(audioURI);
		Intent app_intent = new Intent(context, HomeActivity.class);
		app_intent.putExtra("link", "http://m.tutorapp.example/users/session_show?doubt_session_id=" + doubt_session_id +"&hide_back=1");
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, doubt_session_id,
		app_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(doubt_session_id, mBuilder.build());
	}
	public long store_doubt(JSONObject doubt) {
		return 0;
	}
	/**
	 * Builds the new-doubt notification, which opens DoubtActivity with the doubt's details when
	 * tapped. It then shows the popup with the same details.
	 */
	public void show_plain_notification(String qn_title, String qn_description, int doubt_id, String session_id, String attachment_url, String image_url, String posted_by, int user_id, int cat_id, String cat_name, long stored_doubt_id, long created_at) {
		String notification_title = "1 New question posted by " + posted_by;
		String notification_body = qn_title;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_32285);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setContentTitle(notification_title)
		.setColor(this.context.getResources().getColor(R.color.notification_color))
		.setLargeIcon(BitmapFactory.decodeResource(this.context.getApplicationContext().getResources(),R.drawable.ic_launcher))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setStyle(new NotificationCompat.BigTextStyle()
        .bigText(notification_body))
		.setContentText(notification_body);
		mBuilder.setLights(Color.RED, 5000, 5000);
		mBuilder.setAutoCancel(true);
		
		// The picture is downloaded on the calling thread. If the download or decoding fails, the
		// big-text style set above stays in place.
		if(image_url!=null) {
			Bitmap remote_picture = null;
	        try (InputStream in = (InputStream)new URL(image_url).getContent()) {
	                remote_picture = BitmapFactory.decodeStream(in);
	        } catch (IOException e) {
	                e.printStackTrace();
	        }
	        if(remote_picture!=null) {
	        	Log.v("Setting image", "image");
		        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
		        bigPicStyle.bigPicture(remote_picture);
		        bigPicStyle.setBigContentTitle(notification_title);
		        bigPicStyle.setSummaryText(notification_body);
		
		        mBuilder.setStyle(bigPicStyle);
	        }
	    }
		mBuilder.setAutoCancel(true);
		mBuilder.setVibrate(new long[]{500,200,500,500,200,100});
		// Plays the tutor_tone raw resource bundled with the app instead of the default
		// notification sound.
		mBuilder.setSound(Uri.parse("android.resource://"+context.getPackageName() + "/raw/tutor_tone"));
		Intent app_intent =new Intent(context, DoubtActivity.class);
		// A fresh action on each call keeps the intents of different alerts from being treated as
		// equal when the PendingIntent is looked up.
		app_intent.setAction(Long.toString(System.currentTimeMillis()));
		app_intent.putExtra("qn_title",qn_title);
		app_intent.putExtra("qn_desc",qn_description);
		app_intent.putExtra("qn_id",doubt_id);
		app_intent.putExtra("session_id",session_id);
		app_intent.putExtra("doubt_id",doubt_id);
		app_intent.putExtra("posted_by", posted_by);
		app_intent.putExtra("user_id", user_id);
		app_intent.putExtra("cat_id", cat_id);
		app_intent.putExtra("cat_name", cat_name);
		app_intent.putExtra("stored_doubt_id", stored_doubt_id);
		app_intent.putExtra("created_at", created_at);
		PendingIntent contentIntent = PendingIntent.getActivity(context, doubt_id,app_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		// The notification is tagged with qn_title and keyed by doubt_id. The popup buttons cancel
		// it with the same pair, so the two must change together.
		mNotificationManager.notify(qn_title,doubt_id, mBuilder.build());
		this.show_popup(qn_title, qn_description, doubt_id, session_id, attachment_url, null, posted_by, user_id, cat_id, cat_name, stored_doubt_id, created_at);
	}
	/**
	 * Sends a ping_reply carrying this installation's id and the received key to source_channel
	 * through the listener service handler, in the same message shape as send_busy. A JSON error
	 * only leaves fields out, and a send error is ignored.
	 */
	public void reply(String source_channel, String key) {
		Message msg = new Message();
		msg.what = 3;
		msg.obj = "Test";
		Bundle b = new Bundle();
		JSONObject json = new JSONObject();
		try {
			json.put("content_type", "ping_reply");
			json.put("from", Installation.id(this.context));
			json.put("key",key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		b.putString("to_channel", source_channel);
		b.putString("msg_data", json.toString());
		msg.setData(b);
		try {
			RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
		} catch(Exception e) {
			
		}
	}
	/**
	 * Shows an overlay window at the top of the screen with accept and reject buttons. Its flags
	 * show it over the lock screen, turn the screen on and dismiss the keyguard.
	 */
	public void show_popup(String qn_title, String qn_description, int doubt_id, String session_id, String attachment_url, String image_url, String posted_by, int user_id, int cat_id, String cat_name, long stored_doubt_id, long created_at) {
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
		        0, 0,WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
		        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
		        PixelFormat.RGBA_8888);
		
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.TOP;
		params.windowAnimations = android.R.style.Animation_Dialog;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent because the window manager hosts it, not a view
        // group.
        final LinearLayout ly = (LinearLayout) inflater.inflate(R.layout.new_doubt_popup, null);
        final TextView text = (TextView) ly.findViewById(R.id.textView1);
        final Button view = (Button) ly.findViewById(R.id.accept);
        final Button reject = (Button) ly.findViewById(R.id.reject);
        // Accept closes the popup and its notification, then opens DoubtActivity with the same
        // extras the notification carries.
        view.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				wm.removeView(ly);
				NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(qn_title,doubt_id);
				
				Intent dialogIntent = new Intent(context, DoubtActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
				// not an activity, such as a service.
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialogIntent.setAction(Long.toString(System.currentTimeMillis()));
				dialogIntent.putExtra("qn_title",qn_title);
				dialogIntent.putExtra("qn_desc",qn_description);
				dialogIntent.putExtra("qn_id",doubt_id);
				dialogIntent.putExtra("session_id",session_id);
				dialogIntent.putExtra("doubt_id",doubt_id);
				dialogIntent.putExtra("posted_by", posted_by);
				dialogIntent.putExtra("user_id", user_id);
				dialogIntent.putExtra("cat_id", cat_id);
				dialogIntent.putExtra("cat_name", cat_name);
				dialogIntent.putExtra("stored_doubt_id", stored_doubt_id);
				dialogIntent.putExtra("created_at", created_at);
				context.startActivity(dialogIntent);
			}

        });

	    
        reject.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
            	NotificationManager mNotificationManager =
        		(NotificationManager) context.getSystemService(
        		Context.NOTIFICATION_SERVICE);
        		mNotificationManager.cancel(qn_title,doubt_id);

                wm.removeView(ly);

            }

        } );

        text.setText("1 new question posted by " + posted_by);
        wm.addView(ly, params);
	
	
		// Remove the popup automatically if it is still shown
		final Timer popup_timer = new Timer();
		// Runs once, after 32000 ms (32 seconds).
		popup_timer.schedule(new TimerTask(){
	        @Override
	        public void run() {
	        	// Cancelling the timer from inside its own task ends its thread after this single
	        	// run. removeView throws if a button already removed the popup, and that exception
	        	// is caught.
	        	popup_timer.cancel();
	        	try { 
	        		wm.removeView(ly);
	        	} catch(Exception e) {
	        		
	        	}
	        }
		}, 32000);
	}
	/**
	 * Shows a general notification with the default sound and an optional remote picture. Tapping
	 * it opens HomeActivity with target_url as the link, plus the message and the id.
	 */
	public void show_plain_notification(String title, String msg, int notification_id, String target_url, String image_url) {
		BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_32285);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setContentTitle(title)
		.setColor(this.context.getResources().getColor(R.color.notification_color))
		.setLargeIcon(BitmapFactory.decodeResource(this.context.getApplicationContext().getResources(),R.drawable.ic_launcher))
		.setSmallIcon(R.drawable.ic_notification_icon)
		.setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
		.setContentText(msg);
		mBuilder.setLights(Color.RED, 5000, 5000);
		mBuilder.setAutoCancel(true);
		
		if(image_url!=null) {
			Bitmap remote_picture = null;
	        try (InputStream in = (InputStream)new URL(image_url).getContent()) {
	                remote_picture = BitmapFactory.decodeStream(in);
	        } catch (IOException e) {
	                e.printStackTrace();
	        }
	        if(remote_picture!=null) {
	        	Log.v("Setting image", "image");
		        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
		        bigPicStyle.bigPicture(remote_picture);
		        bigPicStyle.setBigContentTitle(title);
		        bigPicStyle.setSummaryText(msg);
		
		        mBuilder.setStyle(bigPicStyle);
	        }
	    }
		mBuilder.setAutoCancel(true);

		mBuilder.setVibrate(new long[]{500,200,500,500,200,100});
		Uri audioURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(audioURI);
		Intent app_intent =new Intent(context, HomeActivity.class);
		app_intent.setAction(Long.toString(System.currentTimeMillis()));
		
		
		app_intent.putExtra("link",target_url);
		app_intent.putExtra("message",msg);
		app_intent.putExtra("notification_id",notification_id);
		// notification_id is both the request code and the notification id, so a repeated id
		// replaces the notification already shown.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notification_id,app_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(notification_id, mBuilder.build());
	}	
}
