/*
 * Robolectric tests that drive the account object against FakeServers, which answer by path and
 * record each request. onEvent collects EventBus event ids in posting order, and some tests also
 * subscribe to BahaRxBus for login-state or app-create objects. loggedIn seeds the cookie store
 * with a valid session whose token age is chosen. Requests run asynchronously, so tests poll with
 * waitUntil before asserting.
 */
package tw.com.lanvotix.android.account;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import okhttp3.Cookie;

import tw.com.lanvotix.android.api.core.FakeServers;
import tw.com.lanvotix.android.api.store.CookieStore;
import tw.com.lanvotix.android.event.BahaEvent;
import tw.com.lanvotix.android.event.BahaRxBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.lanvotix.android.api.core.FakeServers.waitUntil;

/** Logout, onActivityStart and onApplicationCreate (jobs 17-19). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BahamutAccountTest {

    static final String LOGOUT = "/mobile_app/user/v1/logout.php";
    static final String RENEW = "/mobile_app/user/v1/renew_login_token.php";
    private FakeServers servers;
    private BahamutAccount account;
    private CookieStore store;
    /**
     * Filled by onEvent in posting order, so events.get(0) is the first event posted after setUp.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(BahaEvent.Event event) {
        events.add(event.id);
    }

    @Before
    public void setUp() throws Exception {
        account = BahamutAccount.getInstance(RuntimeEnvironment.getApplication());
        store = account.getCookieStore();
        // Built on the account's own API core, so the account's requests land on the fake servers.
        servers = new FakeServers(account.getApiCore());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // Unregistering and shutting the server down keep one test's answers and events out of the
        // next.
        servers.server.shutdown();
    }

    /** A session as a login leaves it, its token made fresh the given seconds ago. */
    private void loggedIn(long secondsAgo) {
        store.addCookie(CookieStore.COOKIE_ID, "u1");
        store.addCookie(CookieStore.COOKIE_RUNE, "rune1");
        store.addCookie(CookieStore.COOKIE_ENUR, "enur1");
        assertTrue(account.validate());
        // ba_checktime holds the last token check in epoch seconds, so subtracting secondsAgo
        // backdates it; ten hours is 36000 seconds. commit writes at once, so the account sees the
        // value on its next check.
        store.getSp().edit().putLong("ba_checktime", System.currentTimeMillis() / 1000 - secondsAgo).commit();
    }

    @Test
    public void logoutPostsAndClearsTheSession() throws Exception {
        List<BahaEvent.LoginState> states = new ArrayList<>();
        Disposable rx = BahaRxBus.getDefault().toObservable(BahaEvent.LoginState.class).subscribe(states::add);
        loggedIn(0);
        servers.answer(LOGOUT, "{}");
        account.logout();
        waitUntil(() -> !account.isLogged());
        rx.dispose();
        assertTrue(servers.to(LOGOUT).get(0).getBody().readUtf8().matches("vcode=\\d{4}"));
        assertEquals(null, account.getUserId());
        // The rune cookie must be removed from the store, not merely emptied.
        assertTrue(store.getCookies().stream().noneMatch(c -> c.name().equals(CookieStore.COOKIE_RUNE)));
        assertEquals(BahaEvent.EVENT_LOGOUT, events.get(0));
        assertFalse(states.get(0).isLogin);
    }

    @Test
    public void aStartPastNineHoursRenewsTheToken() {
        // Ten hours is past the nine-hour limit in the test's name; the renewal answer carries new
        // rune and enur values.
        loggedIn(10 * 60 * 60);
        servers.answer(RENEW, "{\"rune\":\"rune2\",\"enur\":\"enur2\"}");
        account.onActivityStart();
        // checkExpiresTime turning false is taken as the sign that the renewal has been applied.
        waitUntil(() -> !store.checkExpiresTime());
        assertEquals("api.lanvotix.com.tw", servers.to(RENEW).get(0).getHeader("Host"));
        store.sync();
        assertEquals("rune2", store.getRune());
        // The next request carries the session's cookies with the renewed values.
        servers.answer(LOGOUT, "{}");
        account.logout();
        waitUntil(() -> !servers.to(LOGOUT).isEmpty());
        String sent = servers.to(LOGOUT).get(0).getHeader("Cookie");
        // The whole Cookie header is the assertion message, so a failure shows exactly what was
        // sent.
        assertTrue(sent, sent.contains("BAHARUNE=rune2") && sent.contains("BAHAENUR=enur2") && !sent.contains("rune1"));
    }

    @Test
    public void aStartWithinNineHoursOrLoggedOutRenewsNothing() throws Exception {
        // First with no session, then with a session eight hours old; neither may send a request,
        // and the sleep gives an asynchronous renewal time to appear.
        account.onActivityStart();
        loggedIn(8 * 60 * 60);
        account.onActivityStart();
        Thread.sleep(300);
        assertTrue(servers.requests.isEmpty());
    }

    @Test
    public void code8893OnRenewalDropsTheSession() {
        loggedIn(10 * 60 * 60);
        // Code 8893 in the renewal answer must end the session and post the logout event.
        servers.answer(RENEW, "{\"code\":8893,\"message\":\"請重新登入\"}");
        account.onActivityStart();
        waitUntil(() -> !account.isLogged());
        assertEquals(BahaEvent.EVENT_LOGOUT, events.get(0));
    }

    @Test
    public void applicationCreateSetsTheNicknameToastsAndPostsTheEvents() throws Exception {
        List<BahaEvent.AppCreate> created = new ArrayList<>();
        Disposable rx = BahaRxBus.getDefault().toObservable(BahaEvent.AppCreate.class).subscribe(created::add);
        servers.answer("/mobile_app/app_create.php", "{\"nickname\":\"巴哈 姆特\",\"message\":\"歡迎回來\",\"lv\":5}");
        account.onApplicationCreate("https://api.lanvotix.com.tw/mobile_app/app_create.php");
        waitUntil(() -> !created.isEmpty());
        rx.dispose();
        assertEquals(5, created.get(0).level);
        assertEquals(BahaEvent.EVENT_APP_CREATE_REQUEST, events.get(0));
        // The reply's message becomes the latest toast and its nickname the account's nickname.
        assertEquals("歡迎回來", ShadowToast.getTextOfLatestToast());
        assertEquals("巴哈 姆特", account.getNickname());
        Cookie nick = store.getCookies().stream().filter(c -> c.name().equals(CookieStore.COOKIE_NICKNAME)).findFirst().get();
        // The nickname cookie holds the URLEncoder form, in which the space becomes a plus sign.
        assertEquals(URLEncoder.encode("巴哈 姆特", "UTF-8"), nick.value());
    }
}
