/*
 * Runs once at process start. It builds one cookie store and gives it to both the API core and
 * BahamutCore. It then sets the default image loading options and caches for Universal Image
 * Loader, and starts the Flurry analytics agent.
 */
package tw.com.lanvotix.android.gnntube;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import tw.com.lanvotix.android.account.BahamutCore;
import tw.com.lanvotix.android.api.core.DefaultApiCore;
import tw.com.lanvotix.android.gnntube.utils.GnntubeCookieStore;

public class GnntubeApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Passing the same instance to both means API calls and account state share one set of
        // cookies.
        GnntubeCookieStore cookieStore = new GnntubeCookieStore(this);
        BahamutCore.newInstance(getApplicationContext(), new DefaultApiCore(this, cookieStore), cookieStore); // 巴哈帳號系統引入全域控制
        // 初始化圖片管理器
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.youtube); // 默認圖片
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
        // but drops alpha. For example, a 320x180 thumbnail takes 115,200 bytes instead of
        // 230,400.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        // Each loaded image fades in over 300 ms.
        builder.displayer(new FadeInBitmapDisplayer(300));
        DisplayImageOptions imgoption = builder.build();

        // 取得預設存放圖片的路徑
        final File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        configBuilder.defaultDisplayImageOptions(imgoption);
        configBuilder.memoryCache(new WeakMemoryCache()); // 弱引用的記憶體快取
        // The age is in seconds: 86400 = 24 × 60 × 60. Files older than that count as expired and
        // are fetched again.
        configBuilder.diskCache(new LimitedAgeDiskCache(cacheDir, 86400L)); // 限制圖片保留時間為1天

        // ImageLoader must be initialized here before any ImageLoader.getInstance() user displays
        // an image.
        ImageLoader.getInstance().init(configBuilder.build());

        // Flurry's own logging is off, uncaught exceptions are reported, and a return to the app
        // within 10000 ms (10 s) continues the same session.
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000L)
                .withLogLevel(Log.VERBOSE)
                .build(this, "YOUR_FLURRY_API_KEY");
    }

}
