/*
 * Keeps one process-wide account object that ties a cookie store to an API client and runs the
 * login lifecycle through them. Construction fills in a default store and client, then init loads
 * the cookies, sets up request headers and copies the cookies into the platform cookie manager;
 * onActivityStart repeats that sync and renews the token when the store reports expiry. Login,
 * logout and the app-create request each update the store first and then post the result on both
 * EventBus and BahaRxBus, so listeners on either bus see the same change.
 */
package tw.com.lanvotix.android.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import okhttp3.Cookie;

import org.greenrobot.eventbus.EventBus;

import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.api.callback.IApiCallback;
import tw.com.lanvotix.android.api.core.ApiCore;
import tw.com.lanvotix.android.api.core.DefaultApiCore;
import tw.com.lanvotix.android.api.store.CookieStore;
import tw.com.lanvotix.android.api.store.DefaultCookieStore;
import tw.com.lanvotix.android.event.BahaEvent;
import tw.com.lanvotix.android.event.BahaRxBus;
import tw.com.lanvotix.android.util.ToastCompat;

public abstract class BahamutAccount {

	/**
	 * Shared by getInstance here and BahamutCore.newInstance; both create it only when it is null,
	 * so whichever runs first fixes the store and client used from then on.
	 */
	protected static volatile BahamutAccount bahamut;

	public static synchronized BahamutAccount getInstance(Context context) {
		if (bahamut == null)
			bahamut = BahamutCore.newInstance(context);
		return bahamut;
	}

	protected Context context;
	protected ApiCore apiCore;
	protected CookieStore cookieStore;

	protected BahamutAccount(Context context, ApiCore core,
			CookieStore cookieStore) {
		this.context = context;
		// The store is resolved first because the default client is built around it, so requests
		// and the store use one cookie set.
		this.cookieStore = cookieStore == null ? new DefaultCookieStore(context)
				: cookieStore;
		this.apiCore = core == null ? new DefaultApiCore(context,
				this.cookieStore) : core;
		this.init();
	}

	/**
	 * Sync and apply the cookies to API header and cookieManager.
	 */
	public void init() {
		// syncCookieManager is passed the client's current header version, package name and
		// instance id, which is why it runs only after initHeader.
		cookieStore.sync();
		apiCore.initHeader();
		cookieStore.syncCookieManager(context,
				apiCore.getCurrentHeaderVersion(),
				apiCore.getCurrentPackageName(),
				apiCore.getCurrentHeaderInstanceId());
	}

	/**
	 * Call this after the application is created.
	 * <p>Requests the given url and applies the returned nickname and message.</p>
	 */
	public void onApplicationCreate(String url, RequestParams params) {
		apiCore.get(url, params, new ApiCallback() {
			@Override
			public void onSuccess(JsonObject data) {
				super.onSuccess(data);
				onApplicationCreateCallback(data);
			}
		});
	}

	/**
	 * @see #onApplicationCreate(String, RequestParams)
	 */
	public void onApplicationCreate(String url) {
		this.onApplicationCreate(url, null);
	}

	/**
	 * Runs only on a successful response; a nickname field is saved as a cookie and a message
	 * field is shown as a long toast, and the event is posted whether or not either field is
	 * present.
	 */
	protected void onApplicationCreateCallback(JsonObject data) {
		if (data.has("nickname")) {
			String nickname = data.get("nickname").getAsString();
			cookieStore.addNickNameCookie(nickname);
		}
		if (data.has("message"))
			ToastCompat.makeText(context,
					data.get("message").getAsString(), Toast.LENGTH_LONG)
					.show();
		postAppCreateEvent(data);
	}

	public void postAppCreateEvent(JsonObject data) {
		int lv = 0;
		if (data.has("lv"))
			lv = data.get("lv").getAsInt();
		BahaEvent.Event event = new BahaEvent.Event(BahaEvent.EVENT_APP_CREATE_REQUEST);
		event.data.putInt("level", lv);
		EventBus.getDefault().post(event);
		BahaRxBus.getDefault().post(new BahaEvent.AppCreate(lv));
	}

	public void onActivityStart() {
		// Reloads the store on each activity start so changed cookies reach the cookie manager
		// before any token check.
		cookieStore.sync();
		cookieStore.syncCookieManager(context,
				apiCore.getCurrentHeaderVersion(),
				apiCore.getCurrentPackageName(),
				apiCore.getCurrentHeaderInstanceId());
		// Logged-out users stop here; for logged-in users a renewal request goes out only when
		// checkExpiresTime returns true.
		if (!cookieStore.isLogged()) return;
		if (cookieStore.checkExpiresTime())
			apiCore.get(ApiCore.API_RENEW_TOKEN, null,
					new ApiCallback() {
						@Override
						public void onSuccess(JsonObject data) {
							super.onSuccess(data);
							onActivityStartSuccess(data);
						}

						@Override
						public void onError(int code, String message) {
							super.onError(code, message);
							onActivityStartError(code, message);
						}
					});
	}

	/**
	 * Expects both rune and enur in the response; the new values replace the stored cookies, the
	 * check time is saved and the cookie manager is refreshed with them.
	 */
	protected void onActivityStartSuccess(JsonObject data) {
		String newRune = data.get("rune").getAsString();
		String newEnur = data.get("enur").getAsString();
		cookieStore.addCookie(CookieStore.COOKIE_RUNE, newRune);
		cookieStore.addCookie(CookieStore.COOKIE_ENUR, newEnur);
		cookieStore.saveCheckTime();
		cookieStore.syncCookieManager(context,
				apiCore.getCurrentHeaderVersion(),
				apiCore.getCurrentPackageName(),
				apiCore.getCurrentHeaderInstanceId());
	}

	/**
	 * Only CODE_INVALID_LOGIN clears the local session, by reusing the logout path with a null
	 * response; other errors keep the current cookies.
	 */
	protected void onActivityStartError(int code, String message) {
		if (code == ApiCore.CODE_INVALID_LOGIN)
			onLogoutSuccess(null);
	}

	public void login(Context context) {
		if (!cookieStore.isLogged())
			toLoginPage(context);
	}

	/**
	 * A fresh code from getCsrfVerifyCode is sent as the vcode field and also saved as a cookie
	 * before the post, so each attempt carries a matching pair; twoStepAuth is added only when
	 * non-null.
	 */
	public void callLogin(String id, String password, String twoStep,
	                      IApiCallback callback) {
		RequestParams params = new RequestParams();
		String vCode = getCsrfVerifyCode();
		params.put("uid", id);
		params.put("passwd", password);
		params.put("vcode", vCode);
		if (twoStep != null)
			params.put("twoStepAuth", twoStep);
		cookieStore.addCsrfVCodeCookie(vCode);
		post(ApiCore.API_DO_LOGIN, params, callback);
	}

	protected void toLoginPage(Context context) {
		String account = cookieStore.getLastLoginAccount();
		Intent intent = TextUtils.isEmpty(account) ?
				LoginActivity.createIntent(context) :
				LoginActivity.createIntent(context, account);
		context.startActivity(intent);
	}

	/**
	 * You must call this method in your LoginActivity after receive the login response.
	 */
	public boolean onLoginSuccess(JsonObject data) {
		// validate reloads the store and checks it, so success depends on the login request having
		// left valid cookies; on false nothing is saved and no event is posted.
		if (this.validate()) {
			cookieStore.saveCheckTime();
			cookieStore.saveLastLoginAccount(getUserId());
			postLoginSuccessEvent(data);
			return true;
		}
		return false;
	}

	public void postLoginSuccessEvent(JsonObject data) {
		// Level is -1 when the response lacks lv, unlike the app-create event, which uses 0.
		int lv = -1;
		if (data.has("lv"))
			lv = data.get("lv").getAsInt();
		BahaEvent.Event event = new BahaEvent.Event(BahaEvent.EVENT_LOGIN_SUCCEED);
		event.data.putString("response", data.toString());
		event.data.putString("userId", getUserId());
		event.data.putString("nickname", getNickname());
		event.data.putInt("level", lv);
		EventBus.getDefault().post(event);
		BahaRxBus.getDefault().post(new BahaEvent.LoginState(data));
	}

	public void logout() {
		if (!cookieStore.isLogged())
			return;
		callLogout();
	}

	public void callLogout() {
		// Same vcode pairing as callLogin; the store is cleared only in onSuccess, so a failed
		// logout request leaves the user logged in locally.
		String vCode = getCsrfVerifyCode();
		cookieStore.addCsrfVCodeCookie(vCode);
		post(ApiCore.API_LOGOUT, new RequestParams("vcode", vCode),
				new ApiCallback() {
					@Override
					public void onSuccess(JsonObject data) {
						super.onSuccess(data);
						onLogoutSuccess(data);
					}
				});
	}

	protected void onLogoutSuccess(JsonObject data) {
		// Cookies are cleared before posting so listeners reading the store see the logged-out
		// state.
		cookieStore.clear();
		postLogoutSuccessEvent();
	}

	public void postLogoutSuccessEvent() {
		EventBus.getDefault().post(new BahaEvent.Event(BahaEvent.EVENT_LOGOUT));
		BahaRxBus.getDefault().post(new BahaEvent.LoginState());
	}

	public boolean isLogged() {
		return cookieStore.isLogged();
	}

	boolean validate() {
		cookieStore.sync();
		return cookieStore.isLogged();
	}

	public void get(String requestUrl, RequestParams params,
	                IApiCallback callback) {
		apiCore.get(requestUrl, params, callback);
	}

	public void getSync(String requestUrl, RequestParams params,
	                    IApiCallback callback) {
		apiCore.getSync(requestUrl, params, callback);
	}

	public void post(String requestUrl, RequestParams params,
	                 IApiCallback callback) {
		apiCore.post(requestUrl, params, callback);
	}

	public void postSync(String requestUrl, RequestParams params,
	                     IApiCallback callback) {
		apiCore.postSync(requestUrl, params, callback);
	}

	public void setClientTimeout(int mills) {
		apiCore.setTimeOut(mills);
	}

	public void cancelRequest() {
		apiCore.cancelRequest();
	}

	public void addRequestCookie(Cookie cookie) {
		cookieStore.addCookie(cookie.name(), cookie.value());
	}

	public void setNickname(String nickname) {
		cookieStore.addNickNameCookie(nickname);
	}

	public ApiCore getApiCore() {
		return apiCore;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getUserId() {
		return cookieStore.getUserId();
	}

	public String getNickname() {
		return cookieStore.getNickName();
	}

	public boolean userIdEquals(String id) {
		// Case-insensitive match; returns false when no user id is stored.
		return cookieStore.getUserId() != null &&
				cookieStore.getUserId().equalsIgnoreCase(id);
	}

	/**
	 * @return Generate a 4-digit csrf code.<br>
	 * It looks like "<b>0123</b>" or "<b>0003</b>" or ...
	 */
	public String getCsrfVerifyCode() {
		// nextInt(10000) gives 0 to 9999 and %04d pads to four digits, so 512 becomes 0512; the
		// null locale applies no localization to the digits.
		Random rand = new SecureRandom();
		int r = rand.nextInt(10000);
		return String.format((Locale) null, "%04d", r);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		cookieStore.release();
	}

}
