package tw.com.lanvotix.android.gnntube;

import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.gnntube.sql.SQLiteHelper;
import tw.com.lanvotix.android.gnntube.utils.Constants;

/**
 * The host's part only, which Robolectric leaves out: the work of the manifest's
 * FirebaseInitProvider, and the statics a new process would start without.
 */
public class TestGnntubeApplication extends GnntubeApplication {

    @Override
    public void onCreate() {
        resetStatic(BahamutAccount.class, "bahamut");
        resetStatic(SQLiteHelper.class, "instance");
        Constants.isSubscribed = null;
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    private static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
