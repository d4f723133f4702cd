/*
 * Base HTTP layer that turns a URL and RequestParams into OkHttp requests and sends each outcome
 * to an IApiCallback. The constructor stores the context and cookie store, then init creates the
 * main-thread handler, the disposables, the client from the subclass's initOkHttpClient, and the
 * package info. initHeader must run before any request, because get and post copy
 * okHttpRequestBuilder. Parameters become a query string, a form body or a multipart body.
 * Responses and failures pass through handleResponse and handleFailure to postResponse or
 * postFailure, which call back on the current thread or post to the main looper. headerMap and the
 * shared builder hold the common headers and change only through the synchronized initHeader and
 * updateHeader.
 */
package tw.com.lanvotix.android.api.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import io.reactivex.disposables.CompositeDisposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.com.lanvotix.android.account.R;
import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.IApiCallback;
import tw.com.lanvotix.android.api.store.CookieStore;
import tw.com.lanvotix.android.util.DevLog;

public abstract class ApiCore {
    protected static final int RESPONSE_FAILURE = -1;
    protected static final int RESPONSE_ERROR = 0;
    protected static final int RESPONSE_SUCCESS = 1;
    protected static final int RESPONSE_FINISH = 2;
    protected static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    protected static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
    protected static final MediaType MEDIA_TYPE_GIF = MediaType.parse("image/gif");
    protected static final MediaType MEDIA_TYPE_DEFAULT = MediaType.parse("application/octet-stream");

    /**
     * Connect timeout in milliseconds (20000 ms = 20 s), which DefaultApiCore applies when it
     * builds its client; setTimeOut can replace it later.
     */
    public static final int DEFAULT_TIMEOUT = 20000;

    public static final int CODE_BAHASLEEP = 8888;
    public static final int CODE_NO_LOGIN = 8889;
    public static final int CODE_2SA_REQUIRED = 8890;
    public static final int CODE_2SA_WRONG = 8891;
    public static final int CODE_SIGNED_IN = 8892;
    public static final int CODE_INVALID_LOGIN = 8893;

    public static final String DEFAULT_URL = "https://api.lanvotix.com.tw/";
    public static final String API_DO_LOGIN = "https://api.lanvotix.com.tw/mobile_app/user/v3/do_login.php";
    public static final String API_LOGOUT = "https://api.lanvotix.com.tw/mobile_app/user/v1/logout.php";
    public static final String API_RENEW_TOKEN = "https://api.lanvotix.com.tw/mobile_app/user/v1/renew_login_token.php";

    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_INSTANCE_ID = "X-Bahamut-App-InstanceId";
    public static final String HEADER_ANDROID = "X-Bahamut-App-Android";
    public static final String HEADER_VERSION = "X-Bahamut-App-Version";
    /**
     * Reaches the headers only through getHeaderUserAgent, which subclasses may override.
     */
    private String DEFAULT_USER_AGENT = "Bahadroid (https://www.lanvotix.com.tw/)";

    protected Handler mainHandler;
    protected CompositeDisposable compositeDisposable;
    protected CookieStore cookieStore;
    protected OkHttpClient okHttpClient;
    /**
     * Null until the first initHeader. It is volatile so that getHeader and the getCurrent*
     * readers on other threads see the map once it is assigned; writes go through the two
     * synchronized methods.
     */
    protected volatile HashMap<String, String> headerMap;
    /**
     * Template that every request copies with build().newBuilder(). It is null until initHeader
     * runs, so get, getSync, post and postSync need initHeader to have run first.
     */
    protected Request.Builder okHttpRequestBuilder;
    protected Context context;
    protected PackageInfo packageInfo;

    /**
     * Both fields are assigned before init, so initOkHttpClient, which init calls during
     * construction, can already use context and cookieStore.
     */
    public ApiCore(Context context, CookieStore cookieStore) {
        this.context = context;
        this.cookieStore = cookieStore;

        init();
    }

    protected void init() {
        mainHandler = new Handler(context.getMainLooper());
        compositeDisposable = new CompositeDisposable();
        okHttpClient = initOkHttpClient();
        try {
            // A failed lookup leaves packageInfo null, and the package name and version getters
            // then fall back to the string Error.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DevLog.e("initHeader: " + e.getMessage());
        }
    }

    public Map<String, String> getHeader() {
        return headerMap;
    }

    public synchronized void initHeader() {
        String userAgent;
        String instanceId;
        String pkgName;
        String version;

        // The first call builds the values from the getHeader* methods. Later calls read them back
        // from headerMap, so values changed through updateHeader for these four keys survive a
        // rebuild of the builder.
        if (headerMap == null) {
            userAgent = getHeaderUserAgent();
            instanceId = getHeaderInstanceId();
            pkgName = getHeaderPackageName();
            version = getHeaderVersion();

            headerMap = new HashMap<String, String>();

            headerMap.put(HEADER_USER_AGENT, userAgent);
            headerMap.put(HEADER_INSTANCE_ID, instanceId);
            headerMap.put(HEADER_ANDROID, pkgName);
            headerMap.put(HEADER_VERSION, version);
        } else {
            userAgent = getCurrentUserAgent();
            instanceId = getCurrentHeaderInstanceId();
            pkgName = getCurrentPackageName();
            version = getCurrentHeaderVersion();
        }

        // Every request starts from a copy of this one builder and only replaces the URL and
        // method, so headers set here apply to all later requests. updateHeader keys other than
        // these four stay in headerMap but are dropped from the new builder.
        okHttpRequestBuilder = new Request.Builder()
                .url(HttpUrl.parse(DEFAULT_URL))
                .removeHeader(HEADER_USER_AGENT)
                .addHeader(HEADER_USER_AGENT, userAgent)
                .addHeader(HEADER_INSTANCE_ID, instanceId)
                .addHeader(HEADER_ANDROID, pkgName)
                .addHeader(HEADER_VERSION, version);
    }

    /**
     * Called once from init during construction, before any subclass constructor body or field
     * initializer has run.
     */
    public abstract OkHttpClient initOkHttpClient();

    /**
     * Returns at once after enqueue. The result arrives through createApiCallback on an OkHttp
     * worker thread and then goes to postResponse or postFailure.
     */
    public void get(String url, RequestParams params, IApiCallback apiCallback) {
        Request request = okHttpRequestBuilder.build().newBuilder()
            .url(createGetUrl(url, params))
            .get()
            .build();

        Call call = okHttpClient.newCall(request);

        call.enqueue(createApiCallback(apiCallback));
    }

    /**
     * Blocks the calling thread until the response arrives. Any exception, including one thrown
     * while the body is read, goes to handleFailure with isSync true, so callbacks run on this
     * same thread.
     */
    public void getSync(String url, RequestParams params, IApiCallback apiCallback) {
        Request request = okHttpRequestBuilder.build().newBuilder()
            .url(createGetUrl(url, params))
            .get()
            .build();

        Call call = okHttpClient.newCall(request);

        try {
            handleResponse(true, call.execute(), apiCallback);
        } catch (Exception e) {
            handleFailure(true, e, apiCallback);
        }
    }

    protected HttpUrl createGetUrl(String url, RequestParams params) {
        StringBuilder sbParams = new StringBuilder();
        // url must be an absolute http or https URL, since HttpUrl.parse returns null for anything
        // else.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();

        if (params != null) {
            params.chargeCollectionsParams();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());

                sbParams.append(entry.getKey());
                sbParams.append(":");
                sbParams.append(entry.getValue());
                // With params a=1 and b=2 the log text is a:1/b:2/ in entrySet order, and each
                // pair also becomes a percent-encoded query parameter.
                sbParams.append("/");
            }
        }

        DevLog.d("Bahamut DefaultApiCore Api get params: " + sbParams.toString());

        return httpUrlBuilder.build();
    }

    public void post(String url, RequestParams params, IApiCallback apiCallback) {
        // Multipart is chosen only when params is non-null and reports multi data. In every other
        // case an urlencoded form body is sent, and it is empty when params is null.
        Request request = okHttpRequestBuilder.build().newBuilder()
            .url(url)
            .post((params != null && params.isMultiDataExist())? createMultiBody(params):createPostBody(params))
            .build();

        Call call = okHttpClient.newCall(request);

        call.enqueue(createApiCallback(apiCallback));
    }

    /**
     * Always builds a form body; multipart content is sent only through post.
     */
    public void postSync(String url, RequestParams params, IApiCallback apiCallback) {
        Request request = okHttpRequestBuilder.build().newBuilder()
            .url(url)
            .post(createPostBody(params))
            .build();

        Call call = okHttpClient.newCall(request);

        try {
            handleResponse(true, call.execute(), apiCallback);
        } catch (Exception e) {
            handleFailure(true, e, apiCallback);
        }
    }

    /**
     * Cancels every queued and running call on this client's dispatcher, and cancelled enqueued
     * calls reach onFailure. After dispose, the CompositeDisposable disposes anything added to it
     * immediately.
     */
    public void cancelRequest() {
        okHttpClient.dispatcher().cancelAll();
        compositeDisposable.dispose();
    }

    protected FormBody createPostBody(RequestParams params) {
        StringBuilder sbParams = new StringBuilder();
        FormBody.Builder formBuilder = new FormBody.Builder();

        if (params != null) {
            params.chargeCollectionsParams();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());

                sbParams.append(entry.getKey());
                sbParams.append(":");
                sbParams.append(entry.getValue());
                sbParams.append("/");
            }
        }

        DevLog.d("Bahamut DefaultApiCore Api post params: " + sbParams.toString());

        return formBuilder.build();
    }

    protected MultipartBody createMultiBody(RequestParams params) {
        StringBuilder sbParams = new StringBuilder();
        MultipartBody.Builder multiBuilder = new MultipartBody.Builder()
                                            .setType(MultipartBody.FORM);

        if (params != null) {
            params.chargeCollectionsParams();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Plain fields go first as text parts, then files, then streams, all in the one
                // multipart form.
                multiBuilder.addFormDataPart(entry.getKey(), entry.getValue());

                sbParams.append(entry.getKey());
                sbParams.append(":");
                sbParams.append(entry.getValue());
                sbParams.append("/");
            }

            /* Start handle file parts */
            if (params.isFileExist()) {
                for (String key : params.getFileKeySet()) {
                    for (File file : params.getFiles(key)) {
                        // The content type comes from the file name's extension, so photo.JPG is
                        // sent as image/jpeg.
                        MediaType mediaType = parseMediaType(file.getName());
                        multiBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
                    }
                }
            }
            /* End handle file parts */

            if (params.isStreamExist()) {
                for (String key : params.getInputStreamKeySet()) {
                    // The try wraps the whole loop for one key, so a read error on one stream
                    // skips the rest of that key's streams but not later keys.
                    try {
                        for (InputStream inputStream : params.getInputStreams(key)) {
                            // Stream parts use the key as their file name and
                            // application/octet-stream as their type, and each stream is read
                            // fully into memory first.
                            multiBuilder.addFormDataPart(key, key, RequestBody.create(MEDIA_TYPE_DEFAULT, parseToByteArray(inputStream)));
                        }
                    } catch (IOException e) {
                        DevLog.e("Bahamut DefaultApiCore Api multi stream error");
                    }
                }
            }
        }

        DevLog.d("Bahamut DefaultApiCore Api multi params: " + sbParams.toString());

        return multiBuilder.build();
    }

    protected Callback createApiCallback(IApiCallback apiCallback) {
        return new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DevLog.d("createApiCallback onResponse: " + response);
                // Runs on an OkHttp worker thread, so isSync is false and postResponse can move
                // delivery to the main looper.
                handleResponse(false, response, apiCallback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                DevLog.d("createApiCallback onFailure: " + e.getMessage());
                handleFailure(false, e, apiCallback);
            }
        };
    }

    protected void handleResponse(boolean isSync, Response response, IApiCallback apiCallback) throws IOException {
        // Redirects count as success here. Non-success codes go to handleFailure with a null
        // exception, which shows no toast but still calls onApiFailure(null).
        if (response.isSuccessful() || response.isRedirect()) {
            if (apiCallback != null) {
                // A missing body is delivered as an empty string. With a null callback the body is
                // never read.
                postResponse(isSync, (response.body() != null)? response.body().string():"", apiCallback);
            }
        } else {
            handleFailure(isSync, null, apiCallback);
        }
        // body().string() already closes the body, so this close matters for the failure path and
        // the null-callback path, where the body was never read.
        if (response.body() != null) {
            response.body().close();
        }
    }

    protected void handleFailure(boolean isSync, Exception e, IApiCallback apiCallback) {
        // Without a callback the toast is the only signal. With one, isSilent suppresses only the
        // toast, and the callback still receives the failure.
        if (apiCallback == null) {
            showExceptionMessage(e);
        } else {
            if (!apiCallback.isSilent()) {
                showExceptionMessage(e);
            }

            postFailure(isSync, e, apiCallback);
        }
    }

    protected void postResponse(boolean isSync, final String response, @NonNull final IApiCallback apiCallback) {
        // Sync calls and callbacks that ask for the handling thread get the result on the current
        // thread. All others are posted to the main looper through mainHandler.
        if (isSync || apiCallback.isHandleThread()) {
            apiCallback.onApiResponse(context, response);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    apiCallback.onApiResponse(context, response);
                }
            });
        }
    }

    protected void postFailure(boolean isSync, final Exception exception, @NonNull final IApiCallback apiCallback) {
        if (isSync || apiCallback.isHandleThread()) {
            apiCallback.onApiFailure(exception);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    apiCallback.onApiFailure(exception);
                }
            });
        }
    }

    private void showToast(final int strResId) {
        showToast(context.getString(strResId));
    }

    private void showToast(final String str) {
        // Posted to the main looper because failures may be handled on an OkHttp worker or on the
        // caller's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Nothing is shown for a null exception or an empty message. An UnknownHostException selects
     * the networking string.
     */
    protected void showExceptionMessage(Exception e) {
        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
            int resId = R.string.ba_server_error;
            if (e instanceof UnknownHostException) {
                resId = R.string.ba_networking_error;
            }

            showToast(resId);
        }
    }

    /**
     * Rebuilds the client with the new connect timeout in milliseconds. Other settings carry over
     * through newBuilder, and only calls created afterwards use the new timeout.
     */
    public void setTimeOut(long timeout) {
        okHttpClient = okHttpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }

    protected byte[] parseToByteArray(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            // A null stream becomes an empty part rather than an error.
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;

        // Reads 1024-byte chunks until read reports the end of the stream. For example, 2500 bytes
        // take three reads of 1024, 1024 and 452.
        while ((n = inputStream.read(buffer)) > 0) {
            output.write(buffer, 0, n);
        }

        byte[] bytes = output.toByteArray();
        output.flush();

        return bytes;
    }

    protected MediaType parseMediaType(String name) {
        if (!TextUtils.isEmpty(name)) {
            // The last dot-separated piece is the extension. photo.PNG gives png and image/png,
            // a.b.jpeg gives jpeg and image/jpeg, and photo has only one piece and falls through
            // to octet-stream.
            String[] arrPart = name.split("\\.");

            if (arrPart.length >= 2) {
                String ext = arrPart[arrPart.length - 1].toLowerCase();

                // Uses contains rather than equals, so an extension such as apng also matches. png
                // is tested before gif, and gif before jpg and jpeg.
                if (ext.contains("png")) {
                    return MEDIA_TYPE_PNG;
                } else if (ext.contains("gif")) {
                    return MEDIA_TYPE_GIF;
                } else if (ext.contains("jpg") || ext.contains("jpeg")) {
                    return MEDIA_TYPE_JPG;
                }
            }
        }

        return MEDIA_TYPE_DEFAULT;
    }

    /**
     * Passing null managers selects the platform's default key and trust managers. On either
     * exception the method returns null, which DefaultApiCore checks before use.
     */
    protected SSLContext createSslContext() {
        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    /**
     * The getCurrent* methods read back what initHeader stored, and they return an empty string
     * before it has run.
     */
    public String getCurrentUserAgent() {
        String result = "";

        if (headerMap != null) {
            result = headerMap.get(HEADER_USER_AGENT);
        }

        return result;
    }

    public String getHeaderUserAgent() {
        return DEFAULT_USER_AGENT;
    }

    public String getCurrentPackageName() {
        String result = "";

        if (headerMap != null) {
            result = headerMap.get(HEADER_ANDROID);
        }

        return result;
    }

    /**
     * The getHeader* methods compute fresh values for the first initHeader. Error marks a failed
     * package lookup.
     */
    public String getHeaderPackageName() {
        String result = "Error";

        if (packageInfo != null) {
            result = packageInfo.packageName;
        }

        return result;
    }

    public String getCurrentHeaderVersion() {
        String result = "";

        if (headerMap != null) {
            result = headerMap.get(HEADER_VERSION);
        }

        return result;
    }

    public String getHeaderVersion() {
        String result = "Error";

        if (packageInfo != null) {
            result = String.valueOf(packageInfo.versionCode);
        }

        return result;
    }

    public String getCurrentHeaderInstanceId() {
        String result = "";

        if (headerMap != null) {
            result = headerMap.get(HEADER_INSTANCE_ID);
        }

        return result;
    }

    /**
     * Ignored until initHeader has run. The value goes into headerMap and replaces any header of
     * the same name on the shared builder, so it applies to requests built afterwards.
     */
    public synchronized void updateHeader(String key, String value) {
        if (headerMap == null || okHttpRequestBuilder == null) {
            return;
        }

        headerMap.put(key, value);

        okHttpRequestBuilder.removeHeader(key);
        okHttpRequestBuilder.addHeader(key, value);
    }

    /**
     * Returns an empty string here. initHeader reads the instance id through this method, so a
     * subclass override supplies the real value.
     */
    public String getHeaderInstanceId() {
        return "";
    }
}
