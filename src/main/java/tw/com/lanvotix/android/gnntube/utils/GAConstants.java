/*
 * String constants for screen names and for event category, action and label values.
 */
package tw.com.lanvotix.android.gnntube.utils;

public class GAConstants {

    public static final String SCREEN_MAIN = "Gnntube";
    public static final String SCREEN_PLAYER = "觀看影片";
    public static final String SCREEN_SEARCH = "搜尋";

    public static final String EVENT_CATEGORY_MAIN = "主選單";
    public static final String EVENT_CATEGORY_OTHER = "其他";
    public static final String EVENT_ACTION_HIT = "點擊";
    public static final String EVENT_ACTION_SUBSCRIBE = "訂閱";
    public static final String EVENT_LABEL = "直播鈕";
}
