/*
 * Concrete account class whose newInstance builds it once with the application context, so the
 * shared instance does not hold an activity, and later calls return the existing object without
 * using their arguments.
 */
package tw.com.lanvotix.android.account;

import android.content.Context;

import tw.com.lanvotix.android.api.core.ApiCore;
import tw.com.lanvotix.android.api.store.CookieStore;

public class BahamutCore extends BahamutAccount {

	public static synchronized BahamutAccount newInstance(Context context,
			ApiCore core, CookieStore cookieStore) {
		if (bahamut == null)
			bahamut = new BahamutCore(context.getApplicationContext(),
					core, cookieStore);
		return bahamut;
	}

	public static synchronized BahamutAccount newInstance(Context context) {
		return newInstance(context, null, null);
	}

	private BahamutCore(Context context, ApiCore core, CookieStore cookieStore) {
		super(context, core, cookieStore);
	}

}
