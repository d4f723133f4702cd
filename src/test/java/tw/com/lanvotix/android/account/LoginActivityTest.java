/*
 * Robolectric tests of the login screen. openLogin asks the account to log in from a plain host
 * activity, checks that the started intent names LoginActivity, and builds that activity from it.
 * Tests fill the user id, password and two-step fields by view id, click login, then check the
 * POST the fake server recorded, the toasts, the account's state and the events from EventBus and
 * BahaRxBus. loginAnswer supplies a successful reply with the four session cookies.
 */
package tw.com.lanvotix.android.account;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import tw.com.lanvotix.android.api.core.FakeServers;
import tw.com.lanvotix.android.event.BahaEvent;
import tw.com.lanvotix.android.event.BahaRxBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanvotix.android.api.core.FakeServers.waitUntil;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginActivityTest {

    static final String DO_LOGIN = "/mobile_app/user/v3/do_login.php";
    /**
     * Appended to each Set-Cookie value: one domain, the root path and a far-future expiry, so the
     * client keeps the cookie.
     */
    static final String SESSION = "; domain=lanvotix.com.tw; path=/; expires=Fri, 01 Jan 2100 00:00:00 GMT";
    private FakeServers servers;
    private BahamutAccount account;
    private Activity host;
    /**
     * Whole events are kept, not just ids, so a test can read an event's data bundle.
     */
    private final List<BahaEvent.Event> events = new ArrayList<>();

    static MockResponse loginAnswer() {
        // The four cookies establish the session; a body that reports success without them fails,
        // as aSuccessWithoutSessionCookiesFails shows.
        return new MockResponse()
                .addHeader("Set-Cookie", "BAHAID=u1" + SESSION)
                .addHeader("Set-Cookie", "BAHANICK=Nick" + SESSION)
                .addHeader("Set-Cookie", "BAHARUNE=rune1" + SESSION)
                .addHeader("Set-Cookie", "BAHAENUR=enur1" + SESSION)
                .setBody("{\"success\":true,\"userid\":\"u1\",\"nickname\":\"Nick\",\"lv\":3}");
    }

    @Subscribe
    public void onEvent(BahaEvent.Event event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        account = BahamutAccount.getInstance(RuntimeEnvironment.getApplication());
        servers = new FakeServers(account.getApiCore());
        // setup takes the host through create, start and resume; its shadow then records started
        // intents instead of launching them.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        servers.server.shutdown();
    }

    private LoginActivity openLogin() {
        account.login(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String form(RecordedRequest request) throws Exception {
        // Form bodies are URL-encoded, so decoding yields readable key=value pairs joined by
        // ampersands.
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    @Test
    public void aLoginPostsWithTheCsrfCodeValidatesTheSessionAndWelcomes() throws Exception {
        List<BahaEvent.LoginState> states = new ArrayList<>();
        Disposable rx = BahaRxBus.getDefault().toObservable(BahaEvent.LoginState.class).subscribe(states::add);
        servers.answer(DO_LOGIN, loginAnswer());
        LoginActivity login = openLogin();
        type(login, R.id.ba_userid, "u1");
        type(login, R.id.ba_password, "secret");
        login.findViewById(R.id.ba_login).performClick();
        waitUntil(login::isFinishing);
        rx.dispose();

        RecordedRequest post = servers.to(DO_LOGIN).get(0);
        assertEquals("api.lanvotix.com.tw", post.getHeader("Host"));
        String form = form(post);
        // A first attempt sends no twoStepAuth field.
        assertTrue(form, form.contains("uid=u1") && form.contains("passwd=secret") && !form.contains("twoStepAuth"));
        // Keeps only the four digits after vcode=, so a form such as
        // uid=u1&passwd=secret&vcode=1234 yields 1234, which must also appear in the request's
        // ckAPP_VCODE cookie.
        String vcode = form.replaceAll(".*vcode=(\\d{4}).*", "$1");
        assertTrue(post.getHeader("Cookie").contains("ckAPP_VCODE=" + vcode));

        // The welcome toast names the nickname and user id from the reply.
        assertEquals("歡迎 Nick (u1)", ShadowToast.getTextOfLatestToast());
        assertTrue(account.isLogged());
        assertEquals("u1", account.getCookieStore().getLastLoginAccount());
        assertEquals(BahaEvent.EVENT_LOGIN_SUCCEED, events.get(0).id);
        // The login event's bundle carries lv from the reply, 3 here, under the key level.
        assertEquals(3, events.get(0).data.getInt("level"));
        assertTrue(states.get(0).isLogin);
    }

    @Test
    public void emptyFieldsAreToastedAndNothingIsPosted() {
        LoginActivity login = openLogin();
        // With both fields empty the user id is checked first; with only the user id filled the
        // password is checked; neither click may reach the server.
        login.findViewById(R.id.ba_login).performClick();
        assertEquals("請輸入帳號", ShadowToast.getTextOfLatestToast());
        type(login, R.id.ba_userid, "u1");
        login.findViewById(R.id.ba_login).performClick();
        assertEquals("請輸入密碼", ShadowToast.getTextOfLatestToast());
        assertTrue(servers.requests.isEmpty());
    }

    @Test
    public void aSuccessWithoutSessionCookiesFails() {
        // The body reports success but no session cookies arrive, so the login must fail with a
        // toast while the screen stays open.
        servers.answer(DO_LOGIN, "{\"success\":true}");
        LoginActivity login = openLogin();
        type(login, R.id.ba_userid, "u1");
        type(login, R.id.ba_password, "secret");
        login.findViewById(R.id.ba_login).performClick();
        waitUntil(() -> "登入失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(account.isLogged());
    }

    @Test
    public void code8890AsksForTheTwoStepCodeAnd8891ClearsAWrongOne() throws Exception {
        // The first login gets 8890 and the resend with the code gets 8891.
        servers.answer(DO_LOGIN, "{\"code\":8890,\"message\":\"\"}")
                .answer(DO_LOGIN, "{\"code\":8891,\"message\":\"驗證碼錯誤\"}");
        LoginActivity login = openLogin();
        type(login, R.id.ba_userid, "u1");
        type(login, R.id.ba_password, "secret");
        login.findViewById(R.id.ba_login).performClick();
        View twoStep = login.findViewById(R.id.ba_2step_layout);
        // 8890 hides the account fields and shows the two-step field.
        waitUntil(() -> twoStep.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.ba_account_layout).getVisibility());

        // Six digits send the login again, with the code.
        type(login, R.id.ba_2step, "123456");
        // No click follows the typing; the test waits for the second answer's message as the
        // toast, then checks the resend carried the code.
        waitUntil(() -> "驗證碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form(servers.to(DO_LOGIN).get(1)).contains("twoStepAuth=123456"));
        // 8891 empties the two-step field and leaves it showing for another try.
        assertEquals("", ((EditText) login.findViewById(R.id.ba_2step)).getText().toString());
        assertEquals(View.VISIBLE, twoStep.getVisibility());
    }

    @Test
    public void theEyeTogglesThePasswordAndTheLinksOpenTheSite() {
        LoginActivity login = openLogin();
        EditText password = login.findViewById(R.id.ba_password);
        ImageView eyes = login.findViewById(R.id.ba_eyes);
        // Each click flips both the transformation and the icon: first to plain text with the
        // visibility-off icon, then back to hidden with the visibility icon.
        eyes.performClick();
        assertTrue(password.getTransformationMethod() instanceof SingleLineTransformationMethod);
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eyes.getDrawable()).getCreatedFromResId());
        eyes.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_visibility, shadowOf(eyes.getDrawable()).getCreatedFromResId());

        login.findViewById(R.id.ba_forget_password).performClick();
        // Only the end of the forgotten-password URL is checked, while the sign-up URL must equal
        // URL_SIGN_UP exactly.
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().endsWith("/password_reset.php"));
        login.findViewById(R.id.ba_sign_up).performClick();
        assertEquals(LoginActivity.URL_SIGN_UP, shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void theLastAccountIsPrefilledAndALoggedUserGetsNoLoginScreen() {
        // The saved last account fills the user id field when the screen opens.
        account.getCookieStore().saveLastLoginAccount("last1");
        LoginActivity login = openLogin();
        assertEquals("last1", ((EditText) login.findViewById(R.id.ba_userid)).getText().toString());

        // With rune and enur cookies synced into the store, login must start no activity.
        account.getCookieStore().addCookie("BAHARUNE", "r");
        account.getCookieStore().addCookie("BAHAENUR", "e");
        account.getCookieStore().sync();
        account.login(host);
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }
}
