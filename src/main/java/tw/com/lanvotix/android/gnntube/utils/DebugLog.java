package tw.com.lanvotix.android.gnntube.utils;

/**
 * Every call is a no-op: arguments are still evaluated but nothing is logged.
 */
public class DebugLog {

    // Logging is disabled; these methods do nothing.

    public static void printStackTrace(Exception ex) {
    }

    public static void printE(String tag, String message) {
    }

    public static void printD(String tag, String message) {
    }
}
