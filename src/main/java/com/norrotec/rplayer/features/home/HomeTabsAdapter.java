package com.norrotec.rplayer.features.home;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norrotec.rplayer.features.movies.MoviesFragment;
import com.norrotec.rplayer.features.tvshows.TvShowsFragment;
import com.norrotec.rplayer.sports.SportsFragment;

/**
 * Pages of the phone home tabs, in the order of R.array.home_tab_titles.
 */
public class HomeTabsAdapter extends FragmentStateAdapter {

    private static final int NUM_PAGES = 5;

    public HomeTabsAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new MoviesFragment();
            case 2:
                return new TvShowsFragment();
            case 3:
                return new SportsFragment();
            case 4:
                return new DramaFragment();
            default:
                return new HomeFragment();
        }
    }

    @Override
    public int getItemCount() {
        return NUM_PAGES;
    }
}
