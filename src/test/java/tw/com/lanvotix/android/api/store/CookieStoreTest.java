/*
 * Checks that cookies saved by GnntubeCookieStore are kept in the app's preferences, so that a
 * second store built over the same application context and then synced sees the first store's
 * session. It also checks that the nickname cookie round-trips through encoding and entity
 * decoding, that clear() drops the session but keeps the last login account, and that BahaRxBus
 * delivers by type and replays only the latest sticky event. Every test writes through one store,
 * then builds another and calls sync() before reading.
 */
package tw.com.lanvotix.android.api.store;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.disposables.Disposable;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

import tw.com.lanvotix.android.event.BahaRxBus;
import tw.com.lanvotix.android.gnntube.utils.GnntubeCookieStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cookie store (job 22) and the Rx event bus (job 23). */
@RunWith(RobolectricTestRunner.class)
public class CookieStoreTest {

    /**
     * Every store in a test is built from this one application context, which is why a second
     * store can read what the first one wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The trailing slash gives the path "/", which the helper's cookies use, so they match this
     * URL on save and on load.
     */
    static final HttpUrl API = HttpUrl.parse(CookieStore.COOKIE_URL + "/");

    /**
     * expiresAt is in epoch milliseconds, so a past value gives an already expired cookie.
     */
    private static Cookie cookie(String name, String value, long expiresAt) {
        return new Cookie.Builder().domain(CookieStore.COOKIE_DOMAIN).path("/").name(name).value(value)
                .expiresAt(expiresAt).build();
    }

    @Test
    public void aSessionSurvivesANewStoreOverTheSamePreferences() {
        // One hour ahead: 3,600,000 ms.
        long future = System.currentTimeMillis() + 3_600_000L;
        CookieStore first = new GnntubeCookieStore(app);
        first.getCookieJar().saveFromResponse(API, Arrays.asList(
                cookie(CookieStore.COOKIE_ID, "u1", future), cookie(CookieStore.COOKIE_RUNE, "r1", future),
                cookie(CookieStore.COOKIE_ENUR, "e1", future), cookie("gone", "x", System.currentTimeMillis() - 1000)));
        // A later save under the same name replaces the earlier value, so the session's rune reads
        // "r2" and not "r1".
        first.getCookieJar().saveFromResponse(API, Arrays.asList(cookie(CookieStore.COOKIE_RUNE, "r2", future)));

        CookieStore second = new GnntubeCookieStore(app);
        second.sync();
        assertTrue(second.isLogged());
        assertEquals("u1", second.getUserId());
        assertEquals("r2", second.getRune());
        // "gone" had expired 1000 ms before it was saved, so the store must not keep it.
        assertTrue(second.getCookies().stream().noneMatch(c -> c.name().equals("gone")));
        // Cookies of another host are not sent to it.
        assertTrue(second.getCookieJar().loadForRequest(HttpUrl.parse("https://www.googleapis.com/")).isEmpty());

        Bundle info = second.getCookieInfo();
        assertEquals("u1", info.getString(CookieStore.KEY_USERID));
        assertEquals("e1", info.getString(CookieStore.KEY_ENUR));
    }

    @Test
    public void theNicknameIsEncodedInItsCookieAndDecodedWithItsEntities() {
        CookieStore store = new GnntubeCookieStore(app);
        // A raw semicolon would end a cookie value, so the stored value must not contain one. This
        // store holds only the nickname, so it sits at index 0.
        store.addNickNameCookie("巴哈;姆特");
        String value = store.getCookies().get(0).value();
        assertFalse(value.contains(";"));
        // The percent-encoded value decodes to text with HTML entities ("&amp;", "&#039;").
        // getNickName must undo both layers to give "Tom & Jerry's".
        store.addCookie(CookieStore.COOKIE_NICKNAME, "Tom%20%26amp%3B%20Jerry%26%23039%3Bs");
        CookieStore again = new GnntubeCookieStore(app);
        again.sync();
        assertEquals("Tom & Jerry's", again.getNickName());
    }

    @Test
    public void clearForgetsTheSessionButKeepsTheLastLoginAccount() {
        CookieStore store = new GnntubeCookieStore(app);
        store.addCookie(CookieStore.COOKIE_RUNE, "r");
        store.addCookie(CookieStore.COOKIE_ENUR, "e");
        store.sync();
        // Saved after the session is synced. The later clear() must leave this value in place.
        store.saveLastLoginAccount("u1");
        store.clear();
        assertFalse(store.isLogged());
        assertTrue(store.getCookies().isEmpty());
        CookieStore again = new GnntubeCookieStore(app);
        again.sync();
        assertFalse(again.isLogged());
        assertEquals("u1", again.getLastLoginAccount());
    }

    @Test
    public void theRxBusReachesSubscribersOfTheTypeAndReplaysTheLatestSticky() {
        List<Object> seen = new ArrayList<>();
        // The subscriber takes only Strings. post(2) is an Integer and never reaches it, and
        // "late" comes after dispose, so only "one" is seen.
        Disposable plain = BahaRxBus.getDefault().toObservable(String.class).subscribe(seen::add);
        BahaRxBus.getDefault().post("one");
        BahaRxBus.getDefault().post(2);
        plain.dispose();
        BahaRxBus.getDefault().post("late");
        assertEquals(Arrays.asList("one"), seen);

        BahaRxBus.getDefault().postSticky("first");
        // Two sticky posts of one type, but the sticky observable replays only the latest. It adds
        // "latest" at subscribe time, before the dispose on the next line.
        BahaRxBus.getDefault().postSticky("latest");
        Disposable sticky = BahaRxBus.getDefault().toObservableSticky(String.class).subscribe(seen::add);
        sticky.dispose();
        assertEquals(Arrays.asList("one", "latest"), seen);
    }
}
