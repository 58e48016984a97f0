/*
 * Whenever this receiver gets a broadcast, it starts RabbitmqListencerService, so the broker
 * listener runs without the app being opened.
 */
package gallatia.rabbitmq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class  OnBootReceiver extends BroadcastReceiver {
	   
	    @Override
	    public void onReceive(Context context, Intent intent) {    	
	    	Intent myIntent = new Intent(context, RabbitmqListencerService.class);
	    	context.startService(myIntent);
	    }
}
