/*
 * Logs page-view events to Flurry under one event name, with the screen name and an optional
 * serial number as parameters.
 */
package tw.com.lanvotix.android.gnntube.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryManager {
    private static final boolean SHOW_TOAST = false;
    public static final String EVENT_SCREEN = "gamecrazy_pv";
    public static final String PARAM_SN = "sn";
    public static final String PARAM_PV_NAME = "pv_name";
    public static final String SCREEN_MAIN = "首頁";
    public static final String SCREEN_SEARCH = "搜尋頁";
    public static final String SCREEN_PLAYER = "播放頁";

    public static void sendScreenEvent(Context context, String screenName) {
        sendScreenEvent(context, screenName, null);
    }

    /**
     * A null screen name or sn is left out of the map, so calling with both null logs the event
     * with no parameters.
     */
    public static void sendScreenEvent(Context context, String screenName, String sn) {
        Map<String, String> extra = new HashMap<>();
        if (screenName != null) {
            extra.put(PARAM_PV_NAME, screenName);
        }
        if (sn != null) {
            extra.put(PARAM_SN, sn);
        }
        FlurryAgent.logEvent(EVENT_SCREEN, extra);
    }
}
