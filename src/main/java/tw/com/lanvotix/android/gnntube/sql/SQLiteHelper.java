/*
 * Opens the app's database file through one shared helper: getInstance builds it once on the
 * application context, onCreate hands table creation to WatchHistory, and onUpgrade does nothing
 * at version 1.
 */
package tw.com.lanvotix.android.gnntube.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database, shared on the application context. It holds the watch history table.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "gnntube.db";
    private static final int VERSION = 1;

    private static SQLiteHelper instance;

    /**
     * Synchronized so two threads calling first cannot build two helpers; the application context
     * keeps the helper from holding an activity.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    private SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        WatchHistory.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
