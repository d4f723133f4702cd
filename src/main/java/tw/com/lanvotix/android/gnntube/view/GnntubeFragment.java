/*
 * Shows one page of video items in a staggered grid, fetching them from a remote API through the
 * account object and adding more as the user scrolls. initData chooses between a search request,
 * used when the host activity's intent is a search action, and a playlist request tied to this
 * page's index. loadData sends the request with the current page token, and handleSuccessResult
 * parses the reply, keeps the next token and either replaces or extends the adapter's list. The
 * flags noMoreData, loading and initialized are shared by these calls and are saved and restored
 * together with the list. The host activity must implement LoadingPage, because onCreateView casts
 * it to that type.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.gnntube.GnntubeSuggestionsProvider;
import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.data.VideoItem;
import tw.com.lanvotix.android.gnntube.data.VideoListDataItem;
import tw.com.lanvotix.android.gnntube.jsonParser.VideoListParser;
import tw.com.lanvotix.android.gnntube.utils.LoadingPage;
import tw.com.lanvotix.android.gnntube.utils.OnScrollListener;
import tw.com.lanvotix.android.gnntube.utils.RequestCreator;

public class GnntubeFragment extends Fragment implements OnScrollListener.LoadMoreListener
{
    public static final String TAG = "gnntube_fragment";

    /**
     * Becomes true once a reply has no next token or no items; from then on loadData returns at
     * once, until refresh or initData clears the flag.
     */
    private boolean noMoreData = false;
    /**
     * True from the moment a request is sent until onFinish runs; it is saved so that a restored
     * fragment sends the request again.
     */
    private boolean loading = false;
    /**
     * Stays false until the first reply arrives, whether it succeeds or fails; it decides whether
     * a reply replaces the list or is appended to it, and whether an empty reply shows the
     * no-result message.
     */
    private boolean initialized = false;
    /**
     * api is the full request address built from string resources; searchQuery stays null on the
     * playlist path; pageToken is the next-page token from the last reply and is null before the
     * first one.
     */
    private String api,searchQuery,pageToken;
    private int pageIndex;
    private GnntubeListAdapter adapter;
    private OnScrollListener scrollListener;
    private LoadingPage loadingPage;
    private BahamutAccount bahamutAccount;
    private TextView msgView;
    private RecyclerView recyclerView;
    private AppCompatActivity activity;


    /**
     * The arguments must carry "pageIndex", which initData reads; GnntubePagerAdapter sets it to
     * the tab position.
     */
    public static GnntubeFragment newInstance(Bundle args)
    {
        GnntubeFragment newFragment = new GnntubeFragment();
        newFragment.setArguments(args);
        return newFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // loadData returns early while this field is null, so no request can go out before this
        // point.
        this.activity = ((AppCompatActivity)getActivity());
        bahamutAccount = BahamutAccount.getInstance(activity);
        // The cast throws a ClassCastException unless the host activity implements LoadingPage.
        loadingPage = (LoadingPage) activity;
        return inflater.inflate(R.layout.gnntube_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Only a fresh creation loads data here; on recreation onViewStateRestored, which runs
        // after this, restores the fields and the list instead.
        if(savedInstanceState == null)
        {
            initData();
        }
    }

    private void initViews(View v)
    {
        msgView = v.findViewById(R.id.msgView);
        // The column count comes from a resource, so it can differ between configurations.
        int spanCount = getResources().getInteger(R.integer.span_count);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        // The fragment passes itself as the LoadMoreListener, so scroll events reach onLoadMore;
        // refresh resets this listener.
        scrollListener = new OnScrollListener(this);
        recyclerView = v.findViewById(R.id.videoList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new GnntubeListAdapter(activity);
        recyclerView.setAdapter(adapter);

    }
    /**
     * Calls through to loadData, which returns without doing anything once noMoreData is set.
     */
    public void onLoadMore()
    {
        loadData();
    }
    private void initData()
    {
        // This reads the arguments set by newInstance; without "pageIndex" the page defaults to
        // index 0.
        pageIndex = getArguments().getInt("pageIndex",0);
        pageToken = null;
        noMoreData = false;
        loading = false;
        initialized = false;
        Intent intent = activity.getIntent();
        if (intent != null &&  Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            api = getString(R.string.GOOGLE_API_SERVER, getString(R.string.YOUTUBE_SEARCH));
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            // SearchRecentSuggestions expects the authority and mode of the suggestions provider's
            // setup.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity, GnntubeSuggestionsProvider.AUTHORITY, GnntubeSuggestionsProvider.MODE);
            // The query is recorded before loading, so it appears in the suggestions even if the
            // request later fails.
            suggestions.saveRecentQuery(searchQuery, null);
            loadData();
        }
        else
        {
            api = getString(R.string.GOOGLE_API_SERVER, getString(R.string.YOUTUBE_PLAYLIST_ITEMS));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // Only the page whose index equals the stored "initIndex" (default 0) loads at once;
            // for example, with initIndex 2, page 2 loads and pages 0 and 1 stay empty until
            // refresh or onLoadMore is called.
            int initIndex = preferences.getInt("initIndex",0);
            if(initIndex == pageIndex)
            {
                loadData();
            }
        }

    }
    /**
     * Reads back exactly the keys written by onSaveInstanceState; note that the loading flag is
     * stored under "isLoading".
     */
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState == null)return;
        api = savedInstanceState.getString("api");
        pageIndex = savedInstanceState.getInt("pageIndex");
        searchQuery = savedInstanceState.getString("searchQuery");
        pageToken = savedInstanceState.getString("pageToken");
        noMoreData = savedInstanceState.getBoolean("noMoreData");
        loading = savedInstanceState.getBoolean("isLoading");
        initialized = savedInstanceState.getBoolean("initialized");
        ArrayList<VideoItem> list = savedInstanceState.getParcelableArrayList("data");
        if(list != null)adapter.setData(list);
        // A request in flight at save time did not survive, so it is made again.
        if(loading)loadData();
    }
    public boolean isInitialized()
    {
        return initialized;
    }
    public boolean isLoading()
    {
        return loading;
    }
    /**
     * Clearing the token and initialized makes the next reply fetch the first page and replace the
     * list rather than append to it; scrolling to the top keeps the view in line with that reset.
     */
    public void refresh()
    {
        pageToken = null;
        noMoreData = false;
        initialized = false;
        scrollListener.reset();
        recyclerView.scrollToPosition(0);
        loadData();
    }
    public void loadData()
    {
        if(noMoreData)return;
        if(activity == null)return;
        loading = true;
        msgView.setVisibility(View.GONE);
        // A null token asks for the first page; searchQuery is null for playlist pages.
        RequestParams params = RequestCreator.createVideoListRequest(pageIndex,pageToken,searchQuery);
        loadingPage.startProgress();
        bahamutAccount.get(api,params,new ApiCallback(false)
        {
            public void onSuccess(JsonObject result)
            {
                handleSuccessResult(result);
                // This is set after handleSuccessResult, so the first reply still sees false and
                // replaces the list.
                GnntubeFragment.this.initialized = true;
            }
            public void onFailure(Exception e)
            {
                // A failed first request still counts as initialized, so the next successful reply
                // is appended to the list.
                GnntubeFragment.this.initialized = true;
                Toast.makeText(activity,R.string.get_data_failed,Toast.LENGTH_LONG).show();
            }
            public void onFinish()
            {
                // Clearing the flag here lets the fragment's isLoading report an idle page again
                // and keeps a later save from reissuing a finished request.
                loading = false;
                loadingPage.stopProgress();
            }
        });
    }
    private void handleSuccessResult(JsonObject result)
    {
        try
        {
            VideoListParser parser = new VideoListParser();
            VideoListDataItem data = parser.getVideoListData(result);
            // A null parse result takes the same error path as an exception from the parser.
            if(data == null)throw new Exception();
            ArrayList<VideoItem> videoList = data.getVideoList();
            pageToken = data.getNextPageToken();
            // Either a missing token or an empty page ends paging; for example, a reply with 20
            // items and no token still shows them but stops further loads.
            if(pageToken == null || videoList.size() ==0)noMoreData = true;
            // Only an empty first page shows no_result; an empty later page leaves the list that
            // is already shown as it is.
            if(!initialized && videoList.size() == 0)
            {
                showMessage(R.string.no_result);
                return;
            }
            if(!initialized)
            {
                adapter.setData(videoList);
            }
            else
            {
                adapter.addAll(videoList);
            }
        }
        catch(Exception e)
        {
            // The toast always appears, while the in-page message shows only when the list is
            // empty.
            Toast.makeText(activity,R.string.get_data_failed,Toast.LENGTH_LONG).show();
            showMessage(activity.getString(R.string.get_data_failed));
        }
    }
    /**
     * The message is shown only while the adapter holds no items, so it never covers a list that
     * is already visible.
     */
    private void showMessage(int resID)
    {
        ArrayList<VideoItem> videoList = adapter.getData();
        if(videoList.size() == 0)
        {
            msgView.setText(resID);
            msgView.setVisibility(View.VISIBLE);
        }
    }
    private void showMessage(String msg)
    {
        ArrayList<VideoItem> videoList = adapter.getData();
        if(videoList.size() == 0)
        {
            msgView.setText(msg);
            msgView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The full item list is saved as parcelables under keys that must match those read in
     * onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex",pageIndex);
        outState.putString("pageToken",pageToken);
        outState.putBoolean("initialized",initialized);
        outState.putBoolean("isLoading",loading);
        outState.putBoolean("noMoreData",noMoreData);
        outState.putString("searchQuery",searchQuery);
        outState.putString("api",api);
        ArrayList<VideoItem> list = adapter.getData();
        outState.putParcelableArrayList("data",list);
    }
}
