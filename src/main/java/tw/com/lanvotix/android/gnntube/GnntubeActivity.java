/*
 * Main screen with a tab bar linked to a ViewPager of GnntubeFragment pages. The start tab comes
 * from the "initIndex" preference, and onStop saves the tab in view. A launch from a notification
 * either fetches the live stream status or opens that type's tab, and can start the player.
 * onCreate also sends the Firebase instance token, registers the live topic and checks Google Play
 * services. The options menu offers search, settings, refresh of the current page and an external
 * site.
 */
package tw.com.lanvotix.android.gnntube;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.gnntube.fcm.FcmMessagingImpl;
import tw.com.lanvotix.android.gnntube.utils.FlurryManager;
import tw.com.lanvotix.android.gnntube.utils.LoadingPage;
import tw.com.lanvotix.android.gnntube.utils.Modules;
import tw.com.lanvotix.android.gnntube.utils.ToolBarManager;
import tw.com.lanvotix.android.gnntube.utils.Utils;
import tw.com.lanvotix.android.gnntube.view.GnntubeFragment;
import tw.com.lanvotix.android.gnntube.view.GnntubePagerAdapter;
import tw.com.lanvotix.android.gnntube.view.GnntubePlayerActivity;
import tw.com.lanvotix.android.gnntube.view.ScheduleDialog;
import tw.com.lanvotix.android.gnntube.view.SettingActivity;

public class GnntubeActivity extends AppCompatActivity implements LoadingPage {

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_ERROR_DIALOG_REQUEST = 9000;
    private Dialog googleApiDialog;

    private TabLayout tabLayout;
    private ViewPager pager;
    private ProgressBar progressbar;
    private SharedPreferences prefs;
    private BahamutAccount bahamutAccount;
    /**
     * Read from preferences in init, and may be replaced by checkIsFromNotification before the tab
     * is selected.
     */
    private int tabPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. init sets tabLayout and prefs, which initPages and the notification
        // check use. The notification check runs before selectTabAt, so its tab wins over the
        // saved one.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gnntube_activity);
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        init();
        initPages();
        ToolBarManager.setupTab(tabLayout);
        checkIsFromNotification();
        ToolBarManager.selectTabAt(tabPosition, tabLayout);
        initRingtone();

        isPlayServicesAvailable(this);
        stopProgress();

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // The token is sent only on success with a result. A failure is dropped
                        // without a retry.
                        if (task.isSuccessful() && task.getResult() != null) {
                            String token = task.getResult().getToken();
                            FcmMessagingImpl.sendTokenToServer(GnntubeActivity.this, token);
                        }
                    }
                });
        // Runs right away, without waiting for the token task.
        FcmMessagingImpl.registerLiveTopic();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent every time the activity becomes visible, not just on creation.
        FlurryManager.sendScreenEvent(this, "首頁");
    }

    /**
     * 初始化，設定預設頁面
     */
    private void init() {
        tabLayout = findViewById(R.id.tab_layout);
        progressbar = findViewById(R.id.progressbar);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to tab 0 on first launch.
        tabPosition = prefs.getInt("initIndex", 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bahamutAccount = BahamutAccount.getInstance(this);
    }

    /**
     * 初始化Pages
     */
    private void initPages() {
        GnntubePagerAdapter adapter = new GnntubePagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.addOnPageChangeListener(new PagerChangeListener());
        // The limit equals the page count, so every page stays alive and getFragment can find any
        // of them by tag.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * 判斷有沒有從通知列進來的
     */
    private void checkIsFromNotification() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("type")) {
            int type = intent.getIntExtra("type", 0);
            // TYPE_LIVE opens the live link. Other types map to a tab through TYPE_ORDER_MAP. A type
            // not found there stores nothing and opens no player.
            if (type == Modules.TYPE_LIVE) {
                // live
                getLiveList();
            } else {
                // Gives the tab index of the type in the order list, or -1 when the type is not in
                // it.
                tabPosition = Modules.TYPE_ORDER_MAP.indexOf(Integer.valueOf(type));
                if (tabPosition != -1) {
                    // Makes the notification's tab the saved start tab.
                    prefs.edit().putInt("initIndex", tabPosition).apply();
                    String id = intent.getStringExtra("youtube");
                    if (id != null) {
                        Intent i = new Intent(this, GnntubePlayerActivity.class);
                        i.putExtra("id", intent.getStringExtra("youtube"));
                        startActivity(i);
                    }
                }
            }
            // clear notification type
            intent.removeExtra("type");
        }
    }

    /**
     * 設定系統預設鈴聲
     */
    private void initRingtone() {
        // Swaps the "default" marker, or a missing value, for the system notification sound URI
        // string. Once a real URI is stored, this does nothing.
        if ("default".equals(prefs.getString("ringtone", "default"))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            editor.apply();
        }
    }

    /**
     * 取得ViewPager指定位置的Fragment
     */
    private Fragment getFragment(int position) {
        // Looks the fragment up by the "android:switcher:<pagerId>:<position>" tag that
        // FragmentPagerAdapter gives its pages. Returns null when no fragment has that tag yet.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * 實況的連結
     */
    private void getLiveList() {
        startProgress();
        // Fills the server format string with the live-list endpoint.
        String url = getString(R.string.BAHA_API_SERVER, getString(R.string.GNNTUBE_LIVE_LIST));
        RequestParams params = new RequestParams();
        bahamutAccount.get(url, params, new ApiCallback(false) {
            @Override
            public void onSuccess(JsonObject result) {
                super.onSuccess(result);
                // A missing "stream", "schedule" or "url" field, or one of the wrong type, throws
                // and is reported by the same failure toast. A "stream" of "off" shows the
                // schedule; any other value opens "url".
                try {
                    String status = result.get("stream").getAsString();
                    if (status.equals("off")) {
                        Toast.makeText(GnntubeActivity.this, R.string.youtube_channel_off_now, Toast.LENGTH_LONG).show();
                        ScheduleDialog dialog = ScheduleDialog.newInstance(result.get("schedule").getAsJsonArray());
                        dialog.show(getSupportFragmentManager(), "dialog");
                    } else {
                        Utils.openUrl(GnntubeActivity.this, result.get("url").getAsString());
                    }
                } catch (Exception e) {
                    Toast.makeText(GnntubeActivity.this, R.string.get_data_failed, Toast.LENGTH_LONG).show();
                }
                // Hides the progress bar on every success path, including after a parse error.
                GnntubeActivity.this.stopProgress();
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                Toast.makeText(GnntubeActivity.this, R.string.get_data_failed, Toast.LENGTH_LONG).show();
                GnntubeActivity.this.stopProgress();
            }
        });
    }

    /**
     * List表單抓資料
     */
    private class PagerChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            GnntubeFragment fragment = (GnntubeFragment) getFragment(position);
            // Loads a page only the first time it is shown, and not while a load is running, so
            // swiping back does not fetch again.
            if (fragment != null && !fragment.isInitialized() && !fragment.isLoading()) {
                fragment.loadData();
            }
            // Every tab reports the same screen name.
            FlurryManager.sendScreenEvent(GnntubeActivity.this, "首頁");
        }

    }

    @Override
    public void startProgress() {
        progressbar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bar's layout space, so content does not shift when it toggles.
     */
    @Override
    public void stopProgress() {
        progressbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The action view can be null. setIconified(false) shows the field expanded, and
        // clearFocus stops the keyboard from opening at once.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(
                    getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuPreferences:
                startActivity(new Intent(this, SettingActivity.class));
                break;

            case R.id.menuRefresh:
                // 重新整理
                GnntubeFragment fragment = (GnntubeFragment) getFragment(pager.getCurrentItem());
                if (fragment != null) {
                    fragment.refresh();
                }
                break;

            case R.id.menuGnn:
                Utils.openUrl(this, "http://m.lanvotix.com.tw");
                break;
        }
        // Returns true for every item, handled or not, so super is never consulted.
        return true;
    }

    /**
     * 離開APP時記錄頁面
     */
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the visible page as the next start tab. This overwrites any index that a
        // notification stored earlier.
        editor.putInt("initIndex", pager.getCurrentItem());
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the Play services dialog so it does not outlive the activity's window.
        if (googleApiDialog != null) {
            googleApiDialog.dismiss();
            googleApiDialog = null;
        }
        // Cancels the account's requests when the screen is destroyed.
        bahamutAccount.cancelRequest();
    }

    /**
     * Returns true only for SUCCESS. A resolvable error also shows Google's fix-up dialog and
     * keeps it in googleApiDialog for onDestroy. Any other error is only logged.
     */
    private boolean isPlayServicesAvailable(Activity owner) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(owner);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else if (api.isUserResolvableError(resultCode)) {
            Log.e("gnntube", "User recoverable error");
            googleApiDialog = api.getErrorDialog(owner, resultCode, PLAY_SERVICES_ERROR_DIALOG_REQUEST);
            googleApiDialog.show();
        } else {
            Log.e("gnntube", "Play service not supported.");
        }
        return false;
    }

}
