package tw.com.lanvotix.android.gnntube;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import okhttp3.mockwebserver.RecordedRequest;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.core.FakeServers;
import tw.com.lanvotix.android.gnntube.utils.Constants;

import static org.junit.Assert.assertEquals;
import static tw.com.lanvotix.android.api.core.FakeServers.waitUntil;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GnntubeActivityTest {

    static final String PLAYLIST = "/youtube/v3/playlistItems";
    private FakeServers servers;

    static String videos(String nextPageToken, String... ids) {
        StringBuilder items = new StringBuilder();
        for (String id : ids) {
            if (items.length() > 0) items.append(',');
            items.append("{\"snippet\":{\"resourceId\":{\"videoId\":\"").append(id)
                    .append("\"},\"title\":\"Title ").append(id)
                    .append("\",\"publishedAt\":\"2024-01-02T03:04:05.000Z\"}}");
        }
        return "{" + (nextPageToken == null ? "" : "\"nextPageToken\":\"" + nextPageToken + "\",")
                + "\"items\":[" + items + "]}";
    }

    @Before
    public void setUp() throws Exception {
        servers = new FakeServers(BahamutAccount.getInstance(RuntimeEnvironment.getApplication()).getApiCore());
    }

    @After
    public void tearDown() throws Exception {
        servers.server.shutdown();
    }

    @Test
    public void startShowsSixLabelledTabsAndTheSavedTabsVideos() {
        servers.answer(PLAYLIST, videos(null, "a1", "a2", "a3"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), GnntubeActivity.class);
        ActivityController<GnntubeActivity> controller = Robolectric.buildActivity(GnntubeActivity.class, launcher).setup();
        GnntubeActivity activity = controller.get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(6, tabs.getTabCount());
        assertEquals("手機", tabs.getTabAt(0).getText().toString());
        assertEquals("動漫", tabs.getTabAt(5).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());

        RecyclerView list = activity.findViewById(R.id.videoList);
        waitUntil(() -> list.getChildCount() == 3);
        TextView title = list.getChildAt(0).findViewById(R.id.videoTitle);
        TextView date = list.getChildAt(0).findViewById(R.id.videoDesc);
        assertEquals("Title a1", title.getText().toString());
        assertEquals("2024年01月02日", date.getText().toString());

        RecordedRequest request = servers.to(PLAYLIST).get(0);
        assertEquals("www.googleapis.com", request.getHeader("Host"));
        assertEquals(Constants.PLAYLIST_IDS[0], request.getRequestUrl().queryParameter("playlistId"));
    }
}
