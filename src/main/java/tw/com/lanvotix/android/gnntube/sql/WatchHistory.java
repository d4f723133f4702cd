/*
 * Defines the watch history table and static helpers to create it, upsert a row per video, read
 * one video's saved position and watch time, and delete a video's row. Each helper takes an open
 * helper and gets its own readable or writable database from it, so the table must exist through
 * onCreate before any other call.
 */
package tw.com.lanvotix.android.gnntube.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WatchHistory {

    public static final String NAME = "watchHistory";
    public static final String COL_ID = "_id";
    public static final String COL_VIDEO_ID = "video_id";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_WATCH_TIME = "watch_time";
    /**
     * The UNIQUE constraint with ON CONFLICT REPLACE makes a second insert for the same video_id
     * replace the earlier row, so the table keeps at most one row per video.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + NAME + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_VIDEO_ID + " TEXT NOT NULL DEFAULT EMPTY, "
                    + COL_TIMESTAMP + " TEXT NOT NULL DEFAULT EMPTY, "
                    + COL_WATCH_TIME + " TEXT NOT NULL DEFAULT EMPTY, "
                    + "UNIQUE(video_id) "
                    + "ON CONFLICT REPLACE)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Stores the timestamp value in a TEXT column and stamps the current time, formatted as
     * "yyyy/MM/dd HH:mm:ss" in the default locale and time zone. It returns the new row id, or -1
     * when SQLite reports an error.
     */
    public static long insert(SQLiteOpenHelper dbHelper, String video_id, int timestamp) {
        ContentValues values = new ContentValues();
        values.put(COL_VIDEO_ID, video_id);
        values.put(COL_TIMESTAMP, timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String time = sdf.format(new Date());
        values.put(COL_WATCH_TIME, time);
        return dbHelper.getWritableDatabase().insert(NAME, null, values);
    }

    /**
     * Returns a two-element array holding the stored timestamp and watch time, or null when no row
     * matches the video id.
     */
    public static String[] get(SQLiteOpenHelper dbHelper, String video_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                COL_TIMESTAMP,
                COL_WATCH_TIME
        };
        String selection = COL_VIDEO_ID + " = ?";
        String[] selectionArgs = {video_id};
        Cursor cursor = db.query(
                NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        String[] result = new String[2];
        cursor.moveToFirst();
        // The timestamp column is read back as an int and turned into decimal text, so a stored 90
        // is returned as "90".
        result[0] = Integer.toString(cursor.getInt(cursor.getColumnIndex(COL_TIMESTAMP)));
        result[1] = cursor.getString(cursor.getColumnIndex(COL_WATCH_TIME));
        cursor.close();
        return result;
    }

    /**
     * Returns the number of rows removed, which the unique video_id limits to 0 or 1.
     */
    public static int deleteHistory(SQLiteHelper dbHelper, String video_id) {
        String selection = COL_VIDEO_ID + " = ?";
        String[] selectionArgs = {video_id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(NAME, selection, selectionArgs);
    }


}
