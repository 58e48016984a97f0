package spm.lib;

import android.content.Context;

public class google_cloud_messaging {
    /** Kept under "regId": LoginActivity sends it as the app_id. */
    public static void storeRegIdinSharedPref(Context context, String regId) {
        SharedPref.store_string(context, "regId", regId);
    }
}
