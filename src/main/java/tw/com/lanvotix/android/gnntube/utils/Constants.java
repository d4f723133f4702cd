/*
 * Holds app-wide constants: service keys, the log tag, the page size, the channel id, the list of
 * playlist ids, and one mutable static flag for subscription state.
 */
package tw.com.lanvotix.android.gnntube.utils;

public class Constants {

    public static final String API_KEY = "YOUR_API_KEY";
    public static final String API_BROWSER_KEY = "YOUR_API_BROWSER_KEY";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    //gnntube tag
    public static final String TAG = "gnntube";
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    public static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Sent as maxResults by RequestCreator, so each page asks for up to 24 videos.
     */
    public static final int MAX_RESULTS = 24;
    public static final String CHANNEL_ID = "UC4c-wTOqEID-_vH4MhNs06w";
    /**
     * RequestCreator indexes this array by its type argument, so valid types run from 0 to 5.
     */
    public static final String[] PLAYLIST_IDS = {
            "PLIhwbtfyUlJpJM76xsOFWKYeSdVRegb1n",
            "PLIhwbtfyUlJriwjFm-p7-vZk7UmTSqOa2",
            "PLIhwbtfyUlJp7IFvKHtaCKlCDxkLv5WKl",
            "PL52C739DC143BC540",
            "PLIhwbtfyUlJo-BPWB-k2tW5EZA7wt3-Nq",
            "PLIhwbtfyUlJourxSEJcMPBcmYkQeSAVjE"
    };
    /**
     * A boxed Boolean that starts as null until some code assigns it.
     */
    public static Boolean isSubscribed;

}
