/*
 * Supplies the two preference files for CookieStore: the app's default SharedPreferences hold the
 * cookies, and a private named file holds data that clear() keeps.
 */
package tw.com.lanvotix.android.api.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Storing cookies using the default SharedPreferences.
 */
public class DefaultCookieStore extends CookieStore {
    /**
     * Name of the private file; it has to stay the same so earlier data can still be found.
     */
    private final String SP_NAME_FROZEN = "BahamutFrozenSp";

    public DefaultCookieStore(Context c) {
        super(c);
    }

    public DefaultCookieStore(Context c, SharedPreferences pref) {
        super(c, pref);
    }

    @Override
    SharedPreferences initSp(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    SharedPreferences initFrozenSp(Context context){
        return context.getSharedPreferences(SP_NAME_FROZEN, Context.MODE_PRIVATE);
    }
}
