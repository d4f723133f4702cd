package tw.com.lanvotix.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the account and API library; the caller shows the one returned.
 */
public class ToastCompat {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
