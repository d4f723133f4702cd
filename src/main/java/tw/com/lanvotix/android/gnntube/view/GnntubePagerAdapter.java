/*
 * Supplies one GnntubeFragment per entry in Constants.PLAYLIST_IDS and passes the tab position as
 * "pageIndex", which the fragment uses to build its requests.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import tw.com.lanvotix.android.gnntube.utils.Constants;

public class GnntubePagerAdapter extends FragmentPagerAdapter
{
    public GnntubePagerAdapter(FragmentManager m)
    {
        super(m);
    }
    /**
     * A fresh Bundle is built for each call, so each page receives only its own position.
     */
    public Fragment getItem(int position)
    {
        Bundle args = new Bundle();
        args.putInt("pageIndex",position);
        return GnntubeFragment.newInstance(args);
    }
    @Override
    public int getCount()
    {
        return Constants.PLAYLIST_IDS.length;
    }
}
