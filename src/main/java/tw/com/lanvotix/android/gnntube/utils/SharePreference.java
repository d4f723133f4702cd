/*
 * Key names for values kept in the app's shared preferences.
 */
package tw.com.lanvotix.android.gnntube.utils;

public class SharePreference {
    public static final String KEY_YOUTUBE_ACCOUNT_NAME = "account_name";
    public static final String KEY_YOUTUBE_SUBSCRIBE_ID = "subscribe_id";
    public static final String KEY_INIT_INDEX = "initIndex";
    public static final String KEY_AD_DATE = "ad_date";
    public static final String KEY_RINGTONE = "ringtone";
    public static final String KEY_USE_VIBRATOR = "use_vibrator";
    public static final String KEY_SHOW_NOTIFICATION = "show_notification";
    public static final String KEY_GO_TO_SYSTEM_NOTIFICATION_SETTING = "go_to_system_notification_setting";
}
