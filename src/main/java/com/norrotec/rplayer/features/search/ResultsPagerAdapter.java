/*
 * Supplies the three pages of a search results pager: movie results, TV results and channel
 * results. Each call to createFragment returns a new instance for the requested position.
 */
package com.norrotec.rplayer.features.search;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norrotec.rplayer.features.channels.ChannelResultsFragment;

public class ResultsPagerAdapter extends FragmentStateAdapter {

    public ResultsPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return SearchResultsFragment.newInstance("movie");
            case 1:
                return SearchResultsFragment.newInstance("tv");
            case 2:
                return ChannelResultsFragment.newInstance();
            // Positions outside 0 to 2 get an empty Fragment. ViewPager2 only asks for positions
            // below getItemCount, so this branch is not reached while the count is 3.
            default:
                return new Fragment();
        }
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
