package tw.com.lanvotix.android.util;

import android.util.Log;

/**
 * The library's log, written to the Android log.
 */
public class DevLog {

    private static final String TAG = "Bahamut";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
