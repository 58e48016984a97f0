/*
 * Shows a tutor's online/offline switch and two buttons that ask the hosting HomeActivity to list
 * questions, one with "Live" and one with "Ican". The online state is kept in SharedPref as
 * "tutor_online", where 1 means online and 0 means offline. When it is 1 at view creation, or when
 * the user switches online, the button turns to the success colour and reads "GO OFFLINE", and the
 * RabbitMQ listener service is started. Switching offline stores 0 and posts a message to the
 * service's static handler.
 */
package spm.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import gallatia.rabbitmq.RabbitmqListencerService;

import clear.my.doubts.R;

import spm.activities.HomeActivity;
import spm.lib.SharedPref;

public class HomeFragment extends Fragment {

	TextView online_label ;
	private Button status;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.home_content, container,
				false);
		
		  online_label = (TextView) rootView
				.findViewById(R.id.online_status);
		 status = (Button) rootView.findViewById(R.id.status); 
		 // This is the offline look by default, and it is replaced just below when the stored flag
		 // is 1.
		 status.setBackgroundResource(R.color.pink); 
		 
		 if (SharedPref.get_int(getActivity(), "tutor_online") == 1) {
			 status.setBackgroundResource(R.color.success);
			 status.setText("GO OFFLINE");
			 online_label.setText("YOU ARE ONLINE NOW"); 
			 connectRabbit();
		  }
		 
		 status.setOnClickListener(new View.OnClickListener() {
			 @Override 
			 public void onClick(View v) {
				 // The button's own text holds the current state, so changing the "GO OFFLINE"
				 // wording in either place breaks the toggle.
				 if (status.getText().equals("GO OFFLINE")) {
					 online_label.setText("YOU ARE OFFLINE NOW");
					 SharedPref.store_int(getActivity(), "tutor_online", 0);
					 toggle_tutor_status(0);
					 status.setBackgroundResource(R.color.pink);
					 status.setText("GO ONLINE"); 
				} else {
					 online_label.setText("YOU ARE ONLINE NOW");
					 SharedPref.store_int(getActivity(), "tutor_online", 1);
					 status.setBackgroundResource(R.color.success);
					 status.setText("GO OFFLINE");
					 connectRabbit(); 
					 Toast.makeText(getActivity(), "You are online now",
							 Toast.LENGTH_SHORT).show();
				 }
			 } 
		 });
		 
		 Button live = (Button) rootView.findViewById(R.id.button1);
		// The cast means the fragment must be hosted by HomeActivity; under any other host, a tap
		// throws ClassCastException.
		live.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).showQns("Live");
				
			}
		});
		 
		Button ican = (Button) rootView.findViewById(R.id.button2);
		ican.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).showQns("Ican");
				
			}
		});

		return rootView;
	}

	/**
	 * Starting an already running service does not create a second instance, so calling this on
	 * every switch to online is harmless.
	 */
	public void connectRabbit() {
		// Start Rabbitmq service
		getActivity().startService(
				new Intent(getActivity(), RabbitmqListencerService.class));
	}
	
	public void toggle_tutor_status( int status) {
		// The message carries only what 0 and the text "toggle status"; when the handler is null,
		// nothing is sent.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = "toggle status";
		if (RabbitmqListencerService.mMyServiceHandler != null)
			RabbitmqListencerService.mMyServiceHandler.sendMessage(msg);
	}

}
