package tw.com.lanvotix.android.gnntube.view;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.core.FakeServers;
import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.sql.SQLiteHelper;
import tw.com.lanvotix.android.gnntube.sql.WatchHistory;
import tw.com.lanvotix.android.gnntube.utils.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanvotix.android.api.core.FakeServers.waitUntil;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GnntubePlayerActivityTest {

    /**
     * Paths of the YouTube Data API endpoints the screen calls, used to queue replies and to read
     * recorded requests.
     */
    static final String VIDEOS = "/youtube/v3/videos";
    static final String THREADS = "/youtube/v3/commentThreads";
    static final String REPLIES = "/youtube/v3/comments";
    /**
     * Details reply whose description holds exactly one URL, meant to become the only link; its
     * view count is shown grouped as 1,234,567, and publishedAt appears in the meta line as year,
     * month and day.
     */
    static final String DETAIL = "{\"items\":[{\"snippet\":{\"title\":\"News\",\"description\":"
            + "\"More at https://gnn.lanvotix.com.tw/a?b=1 today\",\"publishedAt\":\"2024-01-02T03:04:05.000Z\"},"
            + "\"statistics\":{\"viewCount\":\"1234567\"}}]}";
    static final String IMAGE = "https://yt3.ggpht.com/ytc/a=s48-c-k-no-rj";
    private FakeServers servers;

    /**
     * One comment snippet in YouTube's JSON shape; every comment built here shares the same image
     * and update time.
     */
    static String comment(String author, String text) {
        return "{\"authorDisplayName\":\"" + author + "\",\"authorProfileImageUrl\":\"" + IMAGE
                + "\",\"textOriginal\":\"" + text + "\",\"updatedAt\":\"2024-01-02T03:04:05.000Z\"}";
    }

    /**
     * A thread whose top comment is by A plus the id and reads text plus the id. The replies
     * block, with each reply by R, is added only when replyCount is above zero, so the count may
     * exceed the replies given, as t1 below has 5 with 2.
     */
    static String thread(String id, int replyCount, String... replies) {
        StringBuilder list = new StringBuilder();
        for (String reply : replies) {
            if (list.length() > 0) list.append(',');
            list.append("{\"snippet\":").append(comment("R", reply)).append('}');
        }
        return "{\"id\":\"" + id + "\",\"snippet\":{\"totalReplyCount\":" + replyCount
                + ",\"topLevelComment\":{\"snippet\":" + comment("A " + id, "text " + id) + "}}"
                + (replyCount > 0 ? ",\"replies\":{\"comments\":[" + list + "]}" : "") + "}";
    }

    /**
     * A page of items; a null token leaves nextPageToken out, which the screen treats as the last
     * page, as the hidden more buttons below show.
     */
    static String page(String nextPageToken, String... items) {
        return "{" + (nextPageToken == null ? "" : "\"nextPageToken\":\"" + nextPageToken + "\",")
                + "\"items\":[" + String.join(",", items) + "]}";
    }

    @Before
    public void setUp() throws Exception {
        servers = new FakeServers(BahamutAccount.getInstance(RuntimeEnvironment.getApplication()).getApiCore());
        // Every opening of the screen requests the video details, so that reply is queued before
        // each test.
        servers.answer(VIDEOS, DETAIL);
    }

    @After
    public void tearDown() throws Exception {
        servers.server.shutdown();
    }

    /**
     * Runs the screen through setup(); a null id leaves the id extra out entirely.
     */
    private ActivityController<GnntubePlayerActivity> open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GnntubePlayerActivity.class);
        if (id != null) intent.putExtra("id", id);
        return Robolectric.buildActivity(GnntubePlayerActivity.class, intent).setup();
    }

    private static YouTubePlayer player(Activity activity) {
        // The stub view's player, through which a test acts as the user and the video.
        return ((YouTubePlayerView) activity.findViewById(R.id.youtubeView)).getPlayer();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void thePlayerCuesTheVideoAndShowsItsDetailsLinksAndShare() {
        GnntubePlayerActivity activity = open("v1").get();
        assertEquals("v1", player(activity).getVideoId());
        // A first opening cues at 0 because no position is stored for v1.
        assertEquals(0, player(activity).getCurrentTimeMillis());
        waitUntil(() -> "News".equals(text(activity, R.id.youtubeTitle)));
        // The grouped view count and the formatted publish date from DETAIL.
        assertEquals("觀看次數：1,234,567   2024年01月02日", text(activity, R.id.youtubeMeta));
        assertEquals("v1", servers.to(VIDEOS).get(0).getRequestUrl().queryParameter("id"));

        TextView desc = activity.findViewById(R.id.youtubeDesc);
        Spanned spanned = (Spanned) desc.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The link's target, checked below, stops before the space, so the word after the URL is
        // not part of it.
        assertEquals(1, links.length);
        links[0].onClick(desc);
        assertEquals("https://gnn.lanvotix.com.tw/a?b=1", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.share_layout).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://youtu.be/v1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlayerWithoutAnIdClosesWithAToast() {
        GnntubePlayerActivity activity = open(null).get();
        assertTrue(activity.isFinishing());
        assertEquals("取得資料失敗", ShadowToast.getTextOfLatestToast());
        // Without an id the screen closes before requesting anything, not even the details.
        assertTrue(servers.requests.isEmpty());
    }

    @Test
    public void rotatingShowsThePlayerAloneAndBackBringsTheDetailsWithoutANewRequest() {
        ActivityController<GnntubePlayerActivity> controller = open("v1");
        GnntubePlayerActivity portrait = controller.get();
        waitUntil(() -> "News".equals(text(portrait, R.id.youtubeTitle)));
        RuntimeEnvironment.setQualifiers("+land");
        // Recreates the activity under the landscape qualifier; the idle lets the stub player's
        // posted initialize callback reach the new activity.
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        GnntubePlayerActivity landscape = controller.get();
        assertTrue(landscape != portrait);
        // The landscape layout has no info panel, only the player, which is cued to the same video
        // again.
        assertNull(landscape.findViewById(R.id.youtubeInfo));
        assertEquals("v1", player(landscape).getVideoId());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals("News", text(controller.get(), R.id.youtubeTitle));
        // Back in portrait the title is shown while the details endpoint saw only one request, so
        // the details outlive the recreations instead of being fetched again.
        assertEquals(1, servers.to(VIDEOS).size());
    }

    @Test
    public void commentsAreListedAndMoreCommentsPageOn() {
        // Served in order: a first page with token C2, a failure for the first more click, then a
        // last page.
        servers.answer(THREADS, page("C2", thread("t1", 0), thread("t2", 0)))
                .answer(THREADS, new MockResponse().setResponseCode(500))
                .answer(THREADS, page(null, thread("t3", 0)));
        GnntubePlayerActivity activity = open("v1").get();
        RecyclerView list = activity.findViewById(R.id.commentList);
        Button more = activity.findViewById(R.id.commentMore);
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && more.getVisibility() == View.VISIBLE);
        // Idling lays out the rows so that getChildAt(0) has a view to read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("text t1", ((TextView) list.getChildAt(0).findViewById(R.id.commentText)).getText().toString());

        // A failed page closes its progress dialog, and the button tries again.
        more.performClick();
        waitUntil(() -> servers.to(THREADS).size() == 2 && !activity.progressDialog.isShowing());
        more.performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // The retry still asks for C2, so a failed page does not advance the token; the last page
        // has no token, which hides the button.
        assertEquals("C2", servers.to(THREADS).get(2).getRequestUrl().queryParameter("pageToken"));
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void noCommentsShowTheEmptyText() {
        servers.answer(THREADS, page(null));
        GnntubePlayerActivity activity = open("v1").get();
        // An empty items array with no token must bring up the empty text; the test only waits for
        // it.
        waitUntil(() -> activity.findViewById(R.id.commentEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCommentsAllRepliesButtonLoadsItsRepliesPageByPage() {
        // t1 reports 5 replies but carries 2, t2 reports 4 and carries all 4, and t3 has none.
        servers.answer(THREADS, page(null, thread("t1", 5, "first", "second"), thread("t2", 4, "a", "b", "c", "d"), thread("t3", 0)));
        // Replies are served in order: a failure, a page with token R2, then a last page.
        servers.answer(REPLIES, new MockResponse().setResponseCode(500)).answer(REPLIES, page("R2", "{\"id\":\"r1\",\"snippet\":" + comment("R", "reply 1") + "}"))
                .answer(REPLIES, page(null, "{\"id\":\"r2\",\"snippet\":" + comment("R", "reply 2") + "}"));
        GnntubePlayerActivity activity = open("v1").get();
        RecyclerView list = activity.findViewById(R.id.commentList);
        waitUntil(() -> list.getChildCount() == 3);
        // All of t2's replies came with it, so it has no button.
        assertEquals(View.GONE, ((CommentListAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(1)))
                .commentReplyMore.getVisibility());
        CommentListAdapter.ViewHolder row = (CommentListAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(0));
        Button all = row.commentReplyMore;
        RecyclerView replies = row.recyclerView;
        assertEquals("查看全部 5 則回覆", all.getText().toString());
        // Before any click, t1 shows only the two replies that came with its thread.
        assertEquals(2, replies.getAdapter().getItemCount());

        // A failed request closes its progress dialog and leaves the button.
        all.performClick();
        waitUntil(() -> servers.to(REPLIES).size() == 1 && !activity.progressDialog.isShowing());
        all.performClick();
        // After the retry the button reads more replies, and the request names t1 as parent. The
        // loaded page of one reply replaces the two inline ones, so the count drops from 2 to 1.
        waitUntil(() -> "更多回覆".equals(all.getText().toString()));
        assertEquals("t1", servers.to(REPLIES).get(1).getRequestUrl().queryParameter("parentId"));
        assertEquals(1, replies.getAdapter().getItemCount());

        all.performClick();
        waitUntil(() -> all.getVisibility() == View.GONE);
        // The next page is asked for with token R2 and adds its reply, making 2; with no further
        // token the button is hidden.
        assertEquals("R2", servers.to(REPLIES).get(2).getRequestUrl().queryParameter("pageToken"));
        assertEquals(2, replies.getAdapter().getItemCount());

        // A row recycled from t1 to t3, which has no replies, shows neither t1's replies nor its button.
        CommentListAdapter adapter = (CommentListAdapter) list.getAdapter();
        // A fresh holder bound to row 0 (t1) and then to row 2 (t3) checks that binding clears the
        // reply list and hides the button.
        CommentListAdapter.ViewHolder recycled = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(recycled, 0);
        adapter.bindViewHolder(recycled, 2);
        assertNull(recycled.recyclerView.getAdapter());
        assertEquals(View.GONE, recycled.commentReplyMore.getVisibility());
    }

    @Test
    public void aPauseStoresThePositionReopeningCuesThereAndTheEndDeletesIt() {
        ActivityController<GnntubePlayerActivity> first = open("v1");
        YouTubePlayer player = player(first.get());
        // A pause before any playback stores nothing.
        player.pause(1000);
        SQLiteHelper helper = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        // No row exists for v1 after a pause with no playback before it.
        assertNull(WatchHistory.get(helper, "v1"));
        player.play();
        // Saved in an afternoon hour, which is kept on the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        // Sets the default zone to the whole-hour offset that makes the local hour 14. At 3 UTC
        // the format gives GMT+11:00, at 20 UTC GMT-06:00, and every offset lies between -9 and
        // +14.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            player.pause(65000);
            // The stored date begins yyyy/MM/dd HH, so its first 13 characters must equal now in
            // that format, where a 12-hour clock would give 02 instead of 14.
            assertEquals(new SimpleDateFormat("yyyy/MM/dd HH").format(new Date()), WatchHistory.get(helper, "v1")[1].substring(0, 13));
        } finally {
            // Restores the zone so that later tests run under the default again.
            TimeZone.setDefault(zone);
        }
        // Field 0 of the row is the paused position in milliseconds; field 1 is the date, whose
        // characters 5 to 10 are MM/dd and reappear in the snackbar.
        assertEquals("65000", WatchHistory.get(helper, "v1")[0]);
        String savedDate = WatchHistory.get(helper, "v1")[1].substring(5, 10);
        // Tears the first screen down completely before a second opening reads the stored row.
        first.pause().stop().destroy();

        GnntubePlayerActivity again = open("v1").get();
        // The reopened screen cues the video at the stored position.
        assertEquals(65000, player(again).getCurrentTimeMillis());
        // Idling lets the snackbar announcing the resumed position be shown.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = again.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(snackbar);
        assertEquals("上次看到 " + savedDate + "，從上次的位置繼續播放", snackbar.getText().toString());

        player(again).play();
        player(again).end();
        // Ending the video after play deletes its row.
        assertNull(WatchHistory.get(SQLiteHelper.getInstance(again), "v1"));
        // A pause after the end does not write the row back.
        player(again).pause(70000);
        assertNull(WatchHistory.get(SQLiteHelper.getInstance(again), "v1"));
    }

    @Test
    public void subscribingWithoutPlayServicesShowsTheirDialogAndTheHandlersResume() {
        GnntubePlayerActivity activity = open("v1").get();
        View subscribe = activity.findViewById(R.id.subscribeLayout);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        // With no stored account and the subscription flag unset, the label offers to subscribe.
        assertEquals("訂閱", text(activity, R.id.subscribeView));

        subscribe.performClick();
        // Robolectric has no Play services, so the click brings up their error dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // The Play services dialog's result: declined, then an account picked, which subscribes
        // with it and so meets the Play services check again.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("需要 Google Play 服務", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(1000, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        // The picked account is stored under account_name.
        assertEquals("me@example.com", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("account_name", null));
        // Subscribing with that account meets the missing Play services again, so a new dialog
        // shows.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());

        activity.onPermissionsDenied(1002, java.util.Collections.emptyList());
        assertEquals("需要讀取帳號的權限以訂閱頻道", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsubscribingAsksFirstThenChecksPlayServices() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("account_name", "me@example.com").commit();
        // A static flag, so it is set before the screen opens and chooses its label.
        Constants.isSubscribed = true;
        GnntubePlayerActivity activity = open("v1").get();
        assertEquals("已訂閱", text(activity, R.id.subscribeView));

        activity.findViewById(R.id.subscribeLayout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("確定要取消訂閱嗎？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation's handler run; the dialog that follows is the Play services
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aKnownAccountChecksTheSubscriptionAtOpen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("account_name", "me@example.com").commit();
        // Only opening the screen: a stored account makes it check the subscription at once.
        open("v1");
        // Without Play services the check stops at their dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
