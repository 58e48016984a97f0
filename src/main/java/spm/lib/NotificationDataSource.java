/*
 * Keeps a one-column SQLite table of notification ids in notifications.db, which
 * check_notification queries and create_notification fills. open must be called before either of
 * them, since both use the database field that open sets, and close releases it again.
 */
package spm.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The ids of the notifications already shown, so that none is shown twice. */
public class NotificationDataSource {
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public NotificationDataSource(Context context) {
        helper = new SQLiteOpenHelper(context, "notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The id is the primary key, so an id can be stored only once. A second insert of
                // the same id fails, and insert reports that as -1 instead of throwing.
                db.execSQL("CREATE TABLE notifications (notification_id TEXT PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public boolean check_notification(String notification_id) {
        Cursor cursor = database.query("notifications", null, "notification_id = ?", new String[]{notification_id}, null, null, null);
        boolean seen = cursor.getCount() > 0;
        cursor.close();
        return seen;
    }

    public void create_notification(String notification_id) {
        ContentValues values = new ContentValues();
        values.put("notification_id", notification_id);
        database.insert("notifications", null, values);
    }
}
