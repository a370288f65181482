/*
 * Supplies the two pages of the my-list pager: position 0 creates the movie watchlist page and any
 * other position the live TV page, with the page fragments tied to the host fragment's lifecycle.
 */
package com.norrotec.rplayer.features.mainfragments;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MyListPagerAdapter extends FragmentStateAdapter {

    /**
     * Must match the length of FragmentMylist's tab title array, which is indexed by page
     * position.
     */
    private static final int NUM_PAGES = 2;

    public MyListPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new MoviesWatchlistFragment();
        } else {
            return new LiveTvWatchlistFragment();
        }
    }

    @Override
    public int getItemCount() {
        return NUM_PAGES;
    }
}
