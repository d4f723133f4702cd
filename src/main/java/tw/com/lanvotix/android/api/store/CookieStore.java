/*
 * Keeps the app's login cookies in an OkHttp cookie jar backed by SharedPreferences and mirrors
 * the session values into fields. sync() reads the jar and routes each cookie by name into the
 * fields, rewriting them as fresh cookies as it goes; getCookieInfo() runs that sync before it
 * returns a Bundle. syncCookieManager() copies the jar, plus app identity cookies, into the
 * WebView CookieManager. A login event on the shared bus adds an account cookie. A separate
 * "frozen" preferences file holds data that clear() does not wipe.
 */
package tw.com.lanvotix.android.api.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import tw.com.lanvotix.android.event.BahaEvent;
import tw.com.lanvotix.android.event.BahaRxBus;

public abstract class CookieStore {
    protected Context context;
    /**
     * Backs the cookie jar's persistence and the last check time, so clear() erases both.
     */
    protected SharedPreferences sp;
    /**
     * Kept apart from sp so the last login account outlives clear().
     */
    protected SharedPreferences frozenSp;
    protected PersistentCookieJar cookieJar;

    private static final int RUNE_EXPIRY_TIME = 9 * 60 * 60; // 9 hours, in seconds.
    private static final String SP_CHECKTIME = "ba_checktime";

    @Deprecated
    public static final String COOKIE_ANDROID = "ckAndroid";
    public static final String COOKIE_ANDROID_VERSION = "ckAndroidVersion";
    public static final String COOKIE_ANDROID_PACKAGE = "ckAndroidPackage";
    public static final String COOKIE_ANDROID_ACCOUNT = "ckAndroidAccount";
    public static final String COOKIE_INSTANCE_ID = "ckBahamutAppInstanceId";

    public static final String COOKIE_ID = "BAHAID";
    public static final String COOKIE_NICKNAME = "BAHANICK";
    public static final String COOKIE_RUNE = "BAHARUNE";
    public static final String COOKIE_ENUR = "BAHAENUR";
    public static final String COOKIE_DOMAIN = "lanvotix.com.tw";
    public static final String COOKIE_PATH = "/";
    public static final String COOKIE_URL = "https://api.lanvotix.com.tw";

    public static final String KEY_USERID = "userId";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_RUNE = "rune";
    public static final String KEY_ENUR = "enur";
    public static final String KEY_EXPIRES_TIME = "expiresTime";

    protected Disposable loginStateDs;
    protected Disposable debugDs;

    protected String userId;
    protected String nickName;
    protected String rune;
    protected String enur;
    protected String expiresTime;

    protected boolean logEnable = false;

    /**
     * The subclass supplies both preference files, and the cookie jar persists into sp.
     */
    public CookieStore(Context c){
        context = c;
        sp = initSp(c);
        frozenSp = initFrozenSp(c);
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(sp));
        subscribeEvent();
    }

    /**
     * The given preferences replace initSp for cookie storage, while the frozen file still comes
     * from the subclass.
     */
    public CookieStore(Context c, SharedPreferences pref){
        context = c;
        sp = pref;
        frozenSp = initFrozenSp(c);
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(sp));
        subscribeEvent();
    }

    abstract SharedPreferences initSp(Context context);
    abstract SharedPreferences initFrozenSp(Context context);

    /**
     * The null guard keeps repeated calls from adding a second subscription. Events are handled on
     * the io scheduler, so cookie writes run off the posting thread. Only login events act: each
     * one stores the user id as an account cookie that expires three months from now, and logout
     * events change nothing.
     */
    public void subscribeEvent(){
        if(loginStateDs == null){
            loginStateDs = BahaRxBus.getDefault().toObservable(BahaEvent.LoginState.class)
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<BahaEvent.LoginState>() {
                        @Override
                        public void accept(BahaEvent.LoginState loginState) throws Exception {
                            if(loginState.isLogin){
                                addCookie(createCookie(CookieStore.COOKIE_ANDROID_ACCOUNT, loginState.userId, createExpireDateTimeInMillis(3)));
                            }
                        }
                    });
        }
    }

    /**
     * The constructors always subscribe, so loginStateDs is set for any constructed store.
     */
    public void release(){
        loginStateDs.dispose();
        if(debugDs != null) {
            debugDs.dispose();
        }
    }

    public SharedPreferences getSp() {
        return sp;
    }

    public SharedPreferences getFrozenSp() {
        return frozenSp;
    }

    public PersistentCookieJar getCookieJar() {
        return cookieJar;
    }

    /**
     * Loads the cookies the jar would send to the API root and dispatches on the name. A name with
     * no special handler only updates expiresTime, so when several such cookies exist the last one
     * in the list wins.
     */
    public void sync() {
        List<Cookie> list = this.cookieJar.loadForRequest(HttpUrl.parse(COOKIE_URL + "/"));
        for(Cookie cookie: list){
            switch (cookie.name()) {
                case COOKIE_ID:
                    handleUserId(cookie);
                    break;
                case COOKIE_NICKNAME:
                    handleNickName(cookie);
                    break;
                case COOKIE_RUNE:
                    handleRune(cookie);
                    break;
                case COOKIE_ENUR:
                    handleEnur(cookie);
                    break;
                default:
                    handleOtherCookie(cookie);
                    break;
            }
        }
    }

    /**
     * Before Lollipop, CookieSyncManager must be created before the CookieManager is used and
     * synced afterwards to persist; later versions use flush instead. Jar cookies keep their own
     * expiry, while the extra identity cookies get a three-month one. The version value is written
     * under both the deprecated name and the current one.
     */
    public void syncCookieManager(Context context, String ckAndroidVersion, String ckAndroidPackage, String instanceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        List<Cookie> cookies = getCookies();
        if (cookies == null) {
            return;
        }
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(COOKIE_URL, getCookieString(cookie));
        }
        if (ckAndroidVersion != null) {
            cookieManager.setCookie(COOKIE_URL, getCookieString(COOKIE_ANDROID, ckAndroidVersion));
            cookieManager.setCookie(COOKIE_URL, getCookieString(COOKIE_ANDROID_VERSION, ckAndroidVersion));
        }
        if (ckAndroidPackage != null) {
            cookieManager.setCookie(COOKIE_URL, getCookieString(COOKIE_ANDROID_PACKAGE, ckAndroidPackage));
        }
        if (instanceId != null) {
            cookieManager.setCookie(COOKIE_URL, getCookieString(COOKIE_INSTANCE_ID, instanceId));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }

    /**
     * Every cookie is saved under the API root URL, whatever domain it carries.
     */
    public void addCookie(Cookie... cookies){
        List<Cookie> list =  Arrays.asList(cookies);
        cookieJar.saveFromResponse(HttpUrl.parse(COOKIE_URL + "/"), list);
    }

    public void addCookie(String key, String value) {
        addCookie(createCookie(key, value));
    }

    public void addCookie(String domain, String key, String value) {
        addCookie(createCookie(domain, key, value));
    }

    /**
     * Save csrf_vcode to CookieStore.
     * @param vCode csrf_vcode
     */
    public void addCsrfVCodeCookie(String domain, String vCode) {
        addCookie(new Cookie.Builder()
                .domain(domain)
                .path("/")
                .name("ckAPP_VCODE")
                .value(vCode)
                .build());
    }

    public void addCsrfVCodeCookie(String vCode) {
        addCsrfVCodeCookie("api.lanvotix.com.tw", vCode);
    }

    /**
     * Empty or null names are stored as "". The value is URL-encoded as UTF-8 so characters such
     * as ';' or spaces cannot break the cookie, and it expires three months from now.
     */
    public void addNickNameCookie(String nickName){
        if(TextUtils.isEmpty(nickName)) nickName = "";
        this.nickName = nickName;
        String value;
        try {
            value = URLEncoder.encode(nickName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            value = "";
        }
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.MONTH, 3);
        addCookie(createCookie(CookieStore.COOKIE_NICKNAME, value, expires.getTime().getTime()));
    }

    /***
     * Add cookie without using addCookie to add.
     */
    private void addCookieWithOutCheck(String key, String value){
        List<Cookie> list = Arrays.asList(createCookie(key, value));
        cookieJar.saveFromResponse(HttpUrl.parse(COOKIE_URL + "/"), list);
    }

    /**
     * Remove all cookies from PersistentCookieJar.
     */
    public void clear(){
        userId = null;
        nickName = null;
        rune = null;
        enur = null;
        cookieJar.clear();
        sp.edit().clear().apply();
    }

    /**
     * Save last login account.
     */
    public void saveLastLoginAccount(String userId) {
        frozenSp.edit().putString("lastUserId", userId).apply();
    }

    /**
     * Get last login account.
     */
    public String getLastLoginAccount() {
        return frozenSp.getString("lastUserId", null);
    }

    /**
     * Stores the value and rewrites the cookie without an expiry date under the default domain.
     */
    protected void handleUserId(Cookie cookie){
        userId = cookie.value();
        addCookieWithOutCheck(COOKIE_ID, userId);
    }

    /**
     * The value is URL-decoded, and then the HTML entities are turned back into characters before
     * being saved again in encoded form. For example, "A%26amp%3BB" decodes to "A&amp;B", becomes
     * "A&B", and is stored as "A%26B". &amp; is replaced first, so "&amp;lt;" ends up as "<". If
     * decoding throws, the field and the cookie stay as they were.
     */
    protected void handleNickName(Cookie cookie){
        try {
            nickName = URLDecoder.decode(cookie.value(), "UTF-8")
                    .replace("&amp;", "&")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&#039;", "'");
            addNickNameCookie(nickName);
        } catch (UnsupportedEncodingException ignored) { }
    }

    protected void handleRune(Cookie cookie){
        rune = cookie.value();
        addCookieWithOutCheck(COOKIE_RUNE, rune);
    }

    protected void handleEnur(Cookie cookie){
        enur = cookie.value();
        addCookieWithOutCheck(COOKIE_ENUR, enur);

    }

    /**
     * Formats the expiry as a GMT date in cookie style, with Locale.US so day and month names stay
     * English on any device.
     */
    protected void handleOtherCookie(Cookie cookie){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        expiresTime = sdf.format(new Date(cookie.expiresAt()));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRune() {
        return rune;
    }

    public void setRune(String rune) {
        this.rune = rune;
    }

    public String getEnur() {
        return enur;
    }

    public void setEnur(String enur) {
        this.enur = enur;
    }

    /**
     * Both tokens have to be non-empty; a user id alone does not count as logged in.
     */
    public boolean isLogged(){
        return !TextUtils.isEmpty(rune) && !TextUtils.isEmpty(enur);
    }

    /**
     * Returns an empty list when there is no jar, so callers can iterate without a null check.
     */
    public List<Cookie> getCookies(){
        if(this.cookieJar != null) return this.cookieJar.loadForRequest(HttpUrl.parse(COOKIE_URL + "/"));

        return new ArrayList<>();
    }

    /**
     * Calls sync first so the bundle reflects the jar and not stale fields.
     */
    public Bundle getCookieInfo(){
        sync();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_USERID, userId);
        bundle.putString(KEY_NICKNAME, nickName);
        bundle.putString(KEY_RUNE, rune);
        bundle.putString(KEY_ENUR, enur);
        bundle.putString(KEY_EXPIRES_TIME, expiresTime);

        return bundle;
    }

    /**
     * Build the necessary data of the cookie into a string format. Use for synchronize cookies in CookieManager.
     */
    private String getCookieString(Cookie cookie) {
        String cookieString = "";
        cookieString += cookie.name() + "=" + cookie.value() + ";";
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        cookieString += "expires=" + sdf.format(new Date(cookie.expiresAt())) + ";";
        cookieString += "path=/;domain=gamer.com.tw;";
        return cookieString;
    }

    /**
     * The expiry is built as text by createExpireDate and is not kept anywhere.
     */
    private String getCookieString(String name, String value) {
        // Expires in 3 months.
        return String.format("%s=%s;expires=%s;path=%s;domain=%s;", name, value, this.createExpireDate(3), COOKIE_PATH, COOKIE_DOMAIN);
    }

    /**
     * Adds calendar months in local time and then formats in GMT; for example, Jan 31 plus 1 month
     * clamps to the end of February.
     */
    protected String createExpireDate(int months) {
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.MONTH, months);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(expires.getTime());
    }

    /**
     * The month addition is computed on a GMT calendar, and the epoch millis it returns do not
     * depend on the time zone.
     */
    protected long createExpireDateTimeInMillis(int months){
        Calendar expires = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        expires.add(Calendar.MONTH, months);
        return expires.getTimeInMillis();
    }

    /**
     * A null domain falls back to COOKIE_DOMAIN. No expiry is set.
     */
    protected Cookie createCookie(String domain, String key, String value){
        return new Cookie.Builder()
                .domain((domain == null)? COOKIE_DOMAIN: domain)
                .path("/")
                .name(key)
                .value(value)
                .build();
    }

    protected Cookie createCookie(String key, String value){
        return createCookie(null, key, value);
    }

    protected Cookie createCookie(String key, String value, long expiresDateTime) {
        return new Cookie.Builder()
                .domain(COOKIE_DOMAIN)
                .path("/")
                .expiresAt(expiresDateTime)
                .name(key)
                .value(value)
                .build();
    }

    public String getExpiresTime() {
        return expiresTime;
    }

    /**
     * Times are in seconds. If no check time was ever saved, it defaults to now, giving 0 and
     * false. The test is strict: a gap of exactly 32400 s returns false, and 32401 s returns true.
     */
    public boolean checkExpiresTime() {
        long nowTime = System.currentTimeMillis() / 1000;
        long checkTime = sp.getLong(SP_CHECKTIME, nowTime);
        long secondsSinceCheck = nowTime - checkTime;

        return secondsSinceCheck > RUNE_EXPIRY_TIME;
    }

    /**
     * Stores now, in seconds, as the time the session's token was last made fresh.
     */
    public void saveCheckTime() {
        sp.edit().putLong(SP_CHECKTIME, System.currentTimeMillis() / 1000).apply();
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }
}
