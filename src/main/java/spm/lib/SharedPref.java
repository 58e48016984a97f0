package spm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import gallatia.in.Analytics;

/**
 * The user's details and app state, kept in the preferences file "UserDetails". A string never
 * stored reads as "na", an int as 0.
 */
public class SharedPref {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
    }

    public static String get_string(Context context, String key) {
        return prefs(context).getString(key, "na");
    }

    public static int get_int(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    /** A null value removes the key. */
    public static void store_string(Context context, String key, String value) {
        if (value == null) prefs(context).edit().remove(key).commit();
        else prefs(context).edit().putString(key, value).commit();
    }

    public static void store_int(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void store_long(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    /** Queues a log entry for the server. */
    public static void add_job(Context context, int doubt_id, String from, String log, long time, int from_id, String session_id) {
        Analytics.getInstance().getJobManager().addJobInBackground(new LogSync(doubt_id, from, log, time, from_id, session_id));
    }

    public static String get_version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The error text of a JSON answer, without its braces, brackets and quotes. */
    public static String trim_errors(String json) {
        return json.replaceAll("[{}\\[\\]\"]", "");
    }
}
