/*
 * Sets up an activity's toolbar with a title, a back arrow and the theme color, and labels and
 * selects tabs of a TabLayout.
 */
package tw.com.lanvotix.android.gnntube.utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import tw.com.lanvotix.android.gnntube.R;

public class ToolBarManager {
    /**
     * Labels go to tabs by position, so the first string names tab 0; tabs past the sixth keep
     * their own text.
     */
    private static int[] DEFAULT_TAB_STR = {
            R.string.tab_mobile,
            R.string.tab_new,
            R.string.tab_crazy,
            R.string.tab_live,
            R.string.tab_walkthrough,
            R.string.tab_acg};

    /**
     * Resolves the string resource and hands off to the String overload.
     */
    public static void initToolBarWithBackButton(
            AppCompatActivity activity, Toolbar toolbar, int titleStringRes) {
        String title = activity.getString(titleStringRes);
        initToolBarWithBackButton(activity, toolbar, title);
    }

    public static void initToolBarWithBackButton(
            AppCompatActivity activity, Toolbar toolbar, String title) {
        toolbar.setTitle(title);
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setBackgroundColor(
                ContextCompat.getColor(activity, R.color.baha_color));
    }

    public static void setupTab(TabLayout tabLayout) {
        initTabs(DEFAULT_TAB_STR, tabLayout);

    }

    private static void initTabs(int[] tabStrRes, TabLayout tabLayout) {
        int tabLength = tabStrRes.length;
        for (int idx = 0; idx < tabLength; idx++) {
            setTab(tabLayout, tabStrRes[idx], idx);
        }
    }

    private static void setTab(
            TabLayout tabLayout, int tabStrRes, int tabIdx) {
        // A tab index past the layout's tab count returns null and is skipped, so fewer tabs than
        // labels is not an error.
        TabLayout.Tab tab = tabLayout.getTabAt(tabIdx);
        if (tab == null) {
            return;
        }
        tab.setText(tabStrRes);
    }

    /**
     * An index with no tab is ignored and nothing is selected.
     */
    public static void selectTabAt(int idx, TabLayout tabLayout) {
        TabLayout.Tab tab = tabLayout.getTabAt(idx);
        if (tab == null) {
            return;
        }
        tab.select();
    }
}
