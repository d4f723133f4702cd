/*
 * Robolectric tests for the push service and for the settings screen that silences it. Each test
 * gets a FakeServers built around the account singleton's API core, and the service's HTTP
 * requests are then read back from that server's records; tearDown shuts the server down. Messages
 * are built with message() and handed straight to onMessageReceived. The test then judges them by
 * what the shadow NotificationManager has posted, read through notifications().
 */
package tw.com.lanvotix.android.gnntube.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.core.FakeServers;
import tw.com.lanvotix.android.gnntube.GnntubeActivity;
import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.view.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanvotix.android.api.core.FakeServers.waitUntil;

/** Push (job 15) and the settings screen that turns its notifications off (job 8). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FcmMessagingImplTest {

    /**
     * Path of the token registration endpoint, used both to queue its canned reply and to pick its
     * recorded requests.
     */
    static final String REGISTER = "/mobile_app/gnntube/v1/gcm_register.php";
    private FakeServers servers;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Built around the API core of the account singleton; the register test finds the
        // service's request among this server's recorded ones.
        servers = new FakeServers(BahamutAccount.getInstance(app).getApiCore());
    }

    @After
    public void tearDown() throws Exception {
        servers.server.shutdown();
    }

    private List<Notification> notifications() {
        // Reads what has been posted so far from Robolectric's shadow of the system
        // NotificationManager; cancelAll on that manager empties it again.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Builds a data-only message; a null argument leaves its key out, which is how a test sends a
     * message with no text or no video.
     */
    private static RemoteMessage message(String type, String text, String youtube) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@gcm.googleapis.com");
        if (type != null) builder.addData("type", type);
        if (text != null) builder.addData("message", text);
        if (youtube != null) builder.addData("youtube", youtube);
        return builder.build();
    }

    @Test
    public void aNewTokenIsSentWithTheVersionAndTheCsrfCode() throws Exception {
        servers.answer(REGISTER, "{}");
        Robolectric.setupService(FcmMessagingImpl.class).onNewToken("token-1");
        // The request arrives after onNewToken returns, so the test polls the recorded requests
        // instead of reading them at once.
        waitUntil(() -> servers.to(REGISTER).size() == 1);
        RecordedRequest post = servers.to(REGISTER).get(0);
        assertEquals("POST", post.getMethod());
        assertEquals("api.lanvotix.com.tw", post.getHeader("Host"));
        // The body is URL-encoded form data; decoding it first lets the checks match plain
        // key=value pairs.
        String form = java.net.URLDecoder.decode(post.getBody().readUtf8(), "UTF-8");
        assertTrue(form, form.contains("reg=token-1") && form.contains("v=1"));
        // Pulls the four-digit vcode out of the form, e.g. reg=token-1&v=1&vcode=1234 gives 1234,
        // which must then appear in the ckAPP_VCODE cookie; with no match the whole form is left
        // and the cookie check fails.
        String vcode = form.replaceAll(".*vcode=(\\d{4}).*", "$1");
        assertTrue(post.getHeader("Cookie"), post.getHeader("Cookie").contains("ckAPP_VCODE=" + vcode));
    }

    @Test
    public void aDataMessageBecomesANotificationThatOpensTheMainScreen() throws Exception {
        FcmMessagingImpl service = Robolectric.setupService(FcmMessagingImpl.class);
        // The text arrives URL-encoded, with + for a space, and the notification must show it
        // decoded, as the next assertions check.
        service.onMessageReceived(message("3", "%E6%96%B0%E5%BD%B1%E7%89%87+now", "vid3"));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("新影片 now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(FcmMessagingImpl.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // The tap intent is read back from the PendingIntent's shadow; it carries the message type
        // as an int and the youtube id.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(GnntubeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("type", 0));
        assertEquals("vid3", tap.getStringExtra("youtube"));

        // Unknown types and malformed data make nothing.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the first notification cancelled, the list holds only this one, so type 6 is shown
        // to be accepted.
        service.onMessageReceived(message("6", "live", null));
        assertEquals(6, shadowOf(notifications().get(0).contentIntent).getSavedIntents()[0].getIntExtra("type", 0));
        service.onMessageReceived(message("11", "x", null));
        service.onMessageReceived(message("x", "x", null));
        service.onMessageReceived(message("1", null, null));
        // Type 11, type x and a message with no text each added nothing, so only the type 6
        // notification remains.
        assertEquals(1, notifications().size());
    }

    @Test
    public void theSettingsScreenTurnsNotificationsOffAndOpensTheChannelSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        // Idles the main looper so that work posted during setup has run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Item 1 opens the system settings for the push channel, addressed by its channel id and
        // this app's package.
        list.performItemClick(null, 1, 1);
        Intent channel = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(FcmMessagingImpl.NOTIFICATION_CHANNEL_ID, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Item 0 writes show_notification as false; it is read with a default of true, so false
        // proves the write, and a message sent afterwards posts nothing.
        list.performItemClick(null, 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_notification", true));
        Robolectric.setupService(FcmMessagingImpl.class).onMessageReceived(message("3", "text", "v"));
        assertTrue(notifications().isEmpty());

        assertEquals("設定", ((androidx.appcompat.widget.Toolbar) settings.findViewById(R.id.toolbar)).getTitle().toString());
        // Home in the toolbar finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
