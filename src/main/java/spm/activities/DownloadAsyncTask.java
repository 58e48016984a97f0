/*
 * Downloads the category JSON off the main thread through CatHelper.GET, then, back on the main
 * thread, saves three of its objects as strings in SharedPref under their own key names.
 */
package spm.activities;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;

/**
 * Fetches the category lists from the server and keeps the three JSON texts that CatHelper reads.
 */
public class DownloadAsyncTask extends AsyncTask<String, Void, String> {
    private static final String CATEGORIES_URL = "http://m.app-host.example/categories.json";
    private final Activity activity;

    public DownloadAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        return CatHelper.GET(CATEGORIES_URL);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // Keys are saved one at a time, so if a later key is missing the earlier ones are
            // already stored. A result that fails to parse is only logged, and nothing is saved.
            for (String key : new String[]{"category_list", "cat_list", "preparing_fors"}) {
                SharedPref.store_string(activity.getApplicationContext(), key, json.getJSONObject(key).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
