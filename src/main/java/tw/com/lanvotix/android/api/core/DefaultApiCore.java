/*
 * Concrete ApiCore whose client logs basic request lines, keeps cookies through the cookie store's
 * jar, uses the default connect timeout and follows redirects. TLS setup depends on the Android
 * version.
 */
package tw.com.lanvotix.android.api.core;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import tw.com.lanvotix.android.api.store.CookieStore;
import tw.com.lanvotix.android.util.DevLog;

public class DefaultApiCore extends ApiCore {
    public DefaultApiCore(Context context, CookieStore cookieStore) {
        super(context, cookieStore);
    }

    /**
     * Runs from the ApiCore constructor through init, so only context and cookieStore, which are
     * already assigned there, may be used.
     */
    public OkHttpClient initOkHttpClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                DevLog.d(message);
            }
        });
        // BASIC logs one line per request and per response, without headers or bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .cookieJar(cookieStore.getCookieJar())
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true);

        // Below API 21, a socket factory from createSslContext is used when one could be created.
        // From API 21 on, the Play services security provider is updated instead.
        if (Build.VERSION.SDK_INT < 21) {
            SSLContext sslContext = createSslContext();
            if (sslContext != null) {
                clientBuilder.sslSocketFactory(sslContext.getSocketFactory());
            }
        } else {
            updateSecurityProvider(context);
        }

        return clientBuilder.build();
    }

    public void updateSecurityProvider(Context context) {
        try {
            // Installs or updates the security provider if needed. A repairable error shows a
            // notification, and unavailable Play services are ignored.
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability.getInstance().showErrorNotification(context, e.getConnectionStatusCode());
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }
}
