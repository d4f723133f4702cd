package tw.com.lanvotix.android.gnntube.utils;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import tw.com.lanvotix.android.api.store.DefaultCookieStore;

public class GnntubeCookieStore extends DefaultCookieStore {

    public GnntubeCookieStore(Context context) {
        // Cookies are persisted in the private shared preferences file "Cookie".
        super(context, context.getSharedPreferences("Cookie",
                Context.MODE_PRIVATE));
    }

    @Override
    public void syncCookieManager(Context context, String ckAndroidVersion,
                                  String ckAndroidPackage, String instanceId) {
        // The instance id passed in is ignored; the Firebase instance ID is sent in its place.
        super.syncCookieManager(context,
                ckAndroidVersion,
                ckAndroidPackage, FirebaseInstanceId.getInstance().getId());
    }
}
