/*
 * Measures the device clock's offset from UTC off the main thread and saves it as "time_offset" in
 * shared preferences.
 */
package spm.activities;

import android.content.Context;
import android.os.AsyncTask;

import com.applozic.mobicommons.commons.core.utils.DateUtils;

import spm.lib.SharedPref;

public class InitTrueTimeAsyncTask extends AsyncTask<Void, Void, Long> {

    Context context;
    public InitTrueTimeAsyncTask(Context context){
           this.context = context;
    }

    @Override
    protected Long doInBackground(Void... params) {
        return DateUtils.getTimeDiffFromUtc();
    }

    @Override
    protected void onPostExecute(Long time) {
        super.onPostExecute(time);
        // A null or zero offset leaves any previously stored value untouched.
        if(time!=null && time!=0){
        	System.out.println("Time offset --- "+time);
        	SharedPref.store_long(context,"time_offset",time);
        }
    }
}
