/*
 * Drives GnntubeActivity under Robolectric against FakeServers, which serve the YouTube playlist
 * and search paths and the live-list API from JSON queued by path, and checks what the screen
 * shows and which requests it sends. setUp builds a fresh FakeServers over the account's ApiCore,
 * which reroutes its OkHttp client, and tearDown shuts the server down. Answers must be queued
 * before launch, because setup() already starts the first load. Tests then call waitUntil to run
 * the main looper until async results arrive, and assert on views, toasts, started intents,
 * preferences and servers.to(path).
 */
package tw.com.lanvotix.android.gnntube;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.core.FakeServers;
import tw.com.lanvotix.android.gnntube.utils.Constants;
import tw.com.lanvotix.android.gnntube.view.GnntubePlayerActivity;
import tw.com.lanvotix.android.gnntube.view.ScheduleDialog;
import tw.com.lanvotix.android.gnntube.view.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanvotix.android.api.core.FakeServers.waitUntil;

/**
 * FakeServers' TLS setup needs this mode.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GnntubeActivityTest {

    /**
     * Paths are matched against the request's encoded path, so they carry no host or query.
     */
    static final String PLAYLIST = "/youtube/v3/playlistItems";
    static final String LIVE = "/mobile_app/gnntube/v1/live_list.php";
    private FakeServers servers;

    /**
     * Builds a playlistItems answer with count items numbered from 1, each with videoId prefix+i,
     * title "Title "+prefix+i and the same publishedAt. For example, videos("P2", 2, "a") gives a1
     * and a2 plus nextPageToken "P2".
     */
    static String videos(String nextPageToken, int count, String prefix) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            if (items.length() > 0) items.append(',');
            items.append("{\"snippet\":{\"resourceId\":{\"videoId\":\"").append(prefix).append(i)
                    .append("\"},\"title\":\"Title ").append(prefix).append(i)
                    .append("\",\"publishedAt\":\"2024-01-02T03:04:05.000Z\"}}");
        }
        // A null token leaves the field out, and the paging test relies on this to mark the last
        // page.
        return "{" + (nextPageToken == null ? "" : "\"nextPageToken\":\"" + nextPageToken + "\",")
                + "\"items\":[" + items + "]}";
    }

    @Before
    public void setUp() throws Exception {
        // Runs before any launch, so the activity's first request already goes through the
        // rerouted client.
        servers = new FakeServers(BahamutAccount.getInstance(RuntimeEnvironment.getApplication()).getApiCore());
    }

    @After
    public void tearDown() throws Exception {
        servers.server.shutdown();
    }

    private GnntubeActivity launch(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), GnntubeActivity.class);
        // setup() takes the activity through create, start, resume and visible, so tabs and pages
        // exist when this returns.
        return Robolectric.buildActivity(GnntubeActivity.class, intent).setup().get();
    }

    private GnntubeActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Finds the page fragment by the tag a ViewPager fragment adapter gives it,
     * "android:switcher:<pager id>:<position>". The page must already have been created.
     */
    private static RecyclerView page(GnntubeActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView()
                .findViewById(R.id.videoList);
        return list;
    }

    /**
     * Null while no toast has been shown.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsSixLabelledTabsAndTheSavedTabsVideos() {
        // A single answer repeats for every later playlist request.
        servers.answer(PLAYLIST, videos(null, 3, "a"));
        GnntubeActivity activity = launch();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(6, tabs.getTabCount());
        assertEquals("手機", tabs.getTabAt(0).getText().toString());
        assertEquals("動漫", tabs.getTabAt(5).getText().toString());
        // With no saved index, the first tab is selected.
        assertEquals(0, tabs.getSelectedTabPosition());

        RecyclerView list = page(activity, 0);
        // Child count counts rows laid out; all three fit on screen.
        waitUntil(() -> list.getChildCount() == 3);
        TextView title = list.getChildAt(0).findViewById(R.id.videoTitle);
        TextView date = list.getChildAt(0).findViewById(R.id.videoDesc);
        assertEquals("Title a1", title.getText().toString());
        // The row shows only the date part of publishedAt, in year-month-day form.
        assertEquals("2024年01月02日", date.getText().toString());

        RecordedRequest request = servers.to(PLAYLIST).get(0);
        // The Host header keeps the real host, though the request went through the proxy.
        assertEquals("www.googleapis.com", request.getHeader("Host"));
        assertEquals(Constants.PLAYLIST_IDS[0], request.getRequestUrl().queryParameter("playlistId"));
        // Only the selected tab's playlist is loaded at start.
        assertEquals(1, servers.to(PLAYLIST).size());
        // The live topic waits in Firebase's queue, as Play services are missing.
        assertTrue(activity.getSharedPreferences("com.google.android.gms.appid", 0).getAll()
                .toString().contains("live_on_android"));

        // A tapped video opens the player with its id.
        list.getChildAt(1).performClick();
        // getNextStartedActivity also removes the intent, so each one can be read only once.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(GnntubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("a2", player.getStringExtra("id"));
    }

    @Test
    public void theSavedTabIsSelectedAndLoadedAtStart() {
        // commit() writes at once, so the saved tab index is there before launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("initIndex", 4).commit();
        servers.answer(PLAYLIST, videos(null, 1, "s"));
        GnntubeActivity activity = launch();
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        waitUntil(() -> servers.to(PLAYLIST).size() == 1);
        // Tab 4 asks for the fifth playlist id.
        assertEquals(Constants.PLAYLIST_IDS[4], servers.to(PLAYLIST).get(0).getRequestUrl().queryParameter("playlistId"));
    }

    @Test
    public void anEmptyPageShowsNoResult() {
        servers.answer(PLAYLIST, "{\"items\":[]}");
        GnntubeActivity activity = launch();
        // The message view is a sibling of the list in the page layout.
        TextView message = ((View) page(activity, 0).getParent()).findViewById(R.id.msgView);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("沒有結果", message.getText().toString());
    }

    @Test
    public void anErrorAnswerShowsAToastAndTheMessage() {
        // An HTTP 200 whose body is an error object still counts as a failure.
        servers.answer(PLAYLIST, "{\"error\":{\"code\":403,\"message\":\"quota\"}}");
        GnntubeActivity activity = launch();
        TextView message = ((View) page(activity, 0).getParent()).findViewById(R.id.msgView);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("取得資料失敗", message.getText().toString());
        assertEquals("取得資料失敗", toast());
    }

    @Test
    public void anHttpFailureShowsAToast() {
        // A 500 status is only checked through the toast.
        servers.answer(PLAYLIST, new MockResponse().setResponseCode(500));
        launch();
        waitUntil(() -> "取得資料失敗".equals(toast()));
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageAndAppendsIt() {
        // The first request gets 24 items and token P2. Every later one gets the 3-item last page,
        // since the last answer repeats, so the list grows 24 + 3 = 27.
        servers.answer(PLAYLIST, videos("P2", 24, "a")).answer(PLAYLIST, videos(null, 3, "b"));
        GnntubeActivity activity = launch();
        RecyclerView list = page(activity, 0);
        waitUntil(() -> list.getAdapter().getItemCount() == 24);
        // Scrolling is repeated on each poll, since one scroll may land before the list is ready
        // to load more.
        waitUntil(() -> {
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == 27;
        });
        assertEquals(2, servers.to(PLAYLIST).size());
        assertEquals("P2", servers.to(PLAYLIST).get(1).getRequestUrl().queryParameter("pageToken"));
        // Only the follow-up request carries the token.
        assertNull(servers.to(PLAYLIST).get(0).getRequestUrl().queryParameter("pageToken"));
        // The last page ends paging: more scrolling asks for nothing.
        list.scrollBy(0, 5000);
        list.scrollBy(0, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // With no next token, two more scrolls send nothing; the count stays 2.
        assertEquals(2, servers.to(PLAYLIST).size());
    }

    @Test
    public void aNewlySelectedTabLoadsOnceAndTheTabIsSavedOnStop() {
        servers.answer(PLAYLIST, videos(null, 2, "a"));
        // A controller is kept so the test can pause and stop the activity later.
        org.robolectric.android.controller.ActivityController<GnntubeActivity> controller =
                Robolectric.buildActivity(GnntubeActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), GnntubeActivity.class)).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        waitUntil(() -> servers.to(PLAYLIST).size() == 1);
        tabs.getTabAt(2).select();
        // Tab 2's first selection makes its one request, and the repeating answer fills it with 2
        // items.
        waitUntil(() -> page(controller.get(), 2).getAdapter().getItemCount() == 2);
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to tab 0 and again to tab 2 sends nothing new: one request for tab 0 and one
        // for tab 2.
        assertEquals(2, servers.to(PLAYLIST).size());
        assertEquals(Constants.PLAYLIST_IDS[2], servers.to(PLAYLIST).get(1).getRequestUrl().queryParameter("playlistId"));

        // Stopping saves the selected tab index, here 2.
        controller.pause().stop();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("initIndex", 0));
    }

    @Test
    public void aPagesListSurvivesRecreationAndOnlyALoadInFlightIsMadeAgain() {
        // Queue: 2 items with P2, then a 3-item answer with a 1 s delay before its headers, then
        // the same 3 items served at once, which repeats.
        servers.answer(PLAYLIST, videos("P2", 2, "a"))
                .answer(PLAYLIST, new MockResponse().setBody(videos(null, 3, "r")).setHeadersDelay(1, TimeUnit.SECONDS))
                .answer(PLAYLIST, videos(null, 3, "r"));
        org.robolectric.android.controller.ActivityController<GnntubeActivity> controller =
                Robolectric.buildActivity(GnntubeActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), GnntubeActivity.class)).setup();
        waitUntil(() -> page(controller.get(), 0).getAdapter().getItemCount() == 2);
        controller.recreate();
        RecyclerView list = page(controller.get(), 0);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("2024年01月02日", ((TextView) list.getChildAt(1).findViewById(R.id.videoDesc)).getText().toString());
        // Recreation kept the 2 items without a new request.
        assertEquals(1, servers.to(PLAYLIST).size());

        // A refresh still loading at recreation is asked for again by the new screen.
        shadowOf(controller.get()).clickMenuItem(R.id.menuRefresh);
        // Waits until the refresh request (the delayed one) has arrived, so it is still in flight
        // at the next recreate.
        waitUntil(() -> servers.to(PLAYLIST).size() == 2);
        controller.recreate();
        waitUntil(() -> page(controller.get(), 0).getAdapter().getItemCount() == 3);
        // The new screen asks again and gets the immediate third answer: 3 requests, 3 items.
        assertEquals(3, servers.to(PLAYLIST).size());
    }

    @Test
    public void refreshReloadsTheCurrentPageFromItsFirstPage() {
        // The second answer has only 1 item, so a drop from 2 to 1 shows the list was replaced and
        // not appended.
        servers.answer(PLAYLIST, videos("P2", 2, "a")).answer(PLAYLIST, videos("P2", 1, "r"));
        GnntubeActivity activity = launch();
        RecyclerView list = page(activity, 0);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The refresh starts over, with no page token.
        assertNull(servers.to(PLAYLIST).get(1).getRequestUrl().queryParameter("pageToken"));
    }

    @Test
    public void theSearchIntentListsResultsAndSavesTheQuery() {
        // Registers the suggestions provider so the saved query can be read back.
        Robolectric.setupContentProvider(GnntubeSuggestionsProvider.class, GnntubeSuggestionsProvider.AUTHORITY);
        servers.answer("/youtube/v3/search", "{\"items\":[{\"id\":{\"videoId\":\"s1\"},\"snippet\":"
                + "{\"title\":\"Found\",\"publishedAt\":\"2024-01-02T03:04:05.000Z\"}}]}");
        GnntubeActivity activity = launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "巴哈"));
        RecyclerView list = page(activity, 0);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Found", ((TextView) list.getChildAt(0).findViewById(R.id.videoTitle)).getText().toString());
        RecordedRequest request = servers.to("/youtube/v3/search").get(0);
        assertEquals("巴哈", request.getRequestUrl().queryParameter("q"));
        // Search results are asked for in date order.
        assertEquals("date", request.getRequestUrl().queryParameter("order"));

        Uri suggestions = Uri.parse("content://" + GnntubeSuggestionsProvider.AUTHORITY + "/suggestions");
        // Polls until the provider's first row holds the search term in its "query" column.
        waitUntil(() -> {
            try (Cursor cursor = activity.getContentResolver().query(suggestions, null, null, null, null)) {
                return cursor != null && cursor.moveToFirst()
                        && "巴哈".equals(cursor.getString(cursor.getColumnIndex("query")));
            }
        });
    }

    @Test
    public void theMenuHoldsTheSearchViewAndOpensTheSiteAndTheSettings() {
        servers.answer(PLAYLIST, videos(null, 1, "a"));
        GnntubeActivity activity = launch();
        // The search view is the action view of the toolbar's search item.
        SearchView searchView = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menuSearch).getActionView();
        assertNotNull(searchView);

        shadowOf(activity).clickMenuItem(R.id.menuGnn);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://m.lanvotix.com.tw", site.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menuPreferences);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLiveNotificationOpensTheStreamWhenItIsOn() {
        servers.answer(PLAYLIST, videos(null, 1, "a"));
        servers.answer(LIVE, "{\"stream\":\"on\",\"url\":\"https://live.lanvotix.com.tw/now\"}");
        // Type 6 in the intent makes the activity request the live list.
        GnntubeActivity activity = launch(new Intent().putExtra("type", 6));
        waitUntil(() -> {
            // peek leaves the intent in place, so polling it each round does not use it up.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && "https://live.lanvotix.com.tw/now".equals(next.getDataString());
        });
        assertEquals("api.lanvotix.com.tw", servers.to(LIVE).get(0).getHeader("Host"));
    }

    @Test
    public void aLiveNotificationWhenOffShowsAToastAndTheSchedule() {
        servers.answer(PLAYLIST, videos(null, 1, "a"));
        // "off" with two schedule entries, which the dialog should list in order.
        servers.answer(LIVE, "{\"stream\":\"off\",\"schedule\":[{\"title\":\"Show A\",\"date\":\"12/24 20:00\"},"
                + "{\"title\":\"Show B\",\"date\":\"12/25 20:00\"}]}");
        GnntubeActivity activity = launch(new Intent().putExtra("type", 6));
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        assertEquals("目前沒有直播", toast());
        ScheduleDialog dialog = (ScheduleDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Idling lets the dialog's view be built before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Builds the second row to check its title and date.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Show B", ((TextView) row.findViewById(R.id.schTitle)).getText().toString());
        assertEquals("12/25 20:00", ((TextView) row.findViewById(R.id.schDate)).getText().toString());
    }

    @Test
    public void aLiveAnswerWithoutItsFieldsOrAFailureShowsAToast() {
        servers.answer(PLAYLIST, videos(null, 1, "a"));
        // An answer lacking the stream fields counts as a failure.
        servers.answer(LIVE, "{\"nothing\":1}");
        launch(new Intent().putExtra("type", 6));
        waitUntil(() -> "取得資料失敗".equals(toast()));

        // Clears the last toast, so the second wait needs a toast from the second launch.
        ShadowToast.reset();
        servers.answer(LIVE, new MockResponse().setResponseCode(502));
        launch(new Intent().putExtra("type", 6));
        waitUntil(() -> "取得資料失敗".equals(toast()));
    }

    @Test
    public void aVideoNotificationSelectsItsTabAndOpensThePlayer() {
        servers.answer(PLAYLIST, videos(null, 1, "a"));
        // Type 10 with a video id selects that type's tab and opens the player.
        GnntubeActivity activity = launch(new Intent().putExtra("type", 10).putExtra("youtube", "vid10"));
        // Type 10 is fifth in the display order.
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(GnntubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("vid10", player.getStringExtra("id"));
        // The type extra is removed once handled.
        assertTrue(!activity.getIntent().hasExtra("type"));
    }

    @Test
    public void anUnknownNotificationTypeKeepsTheSavedTabAndOpensNothing() {
        servers.answer(PLAYLIST, videos(null, 1, "a"));
        // Type 7 matches no tab: the default tab stays selected and nothing is started.
        GnntubeActivity activity = launch(new Intent().putExtra("type", 7).putExtra("youtube", "v"));
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
