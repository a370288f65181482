/*
 * Supplies the ViewPager2 pages under the player: episodes then similar titles for a TV show, or a
 * single similar-titles page otherwise.
 */
package com.norrotec.rplayer.features.player;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PlayerPagerAdapter extends FragmentStateAdapter {
    private final boolean isTvShow;

    public PlayerPagerAdapter(FragmentActivity fa, boolean isTvShow) {
        super(fa);
        this.isTvShow = isTvShow;
    }

    @NonNull
    @Override public Fragment createFragment(int position) {
        // Position 1 gives the similar page, and any other position gives episodes; getItemCount
        // limits positions to 0 and 1.
        if (isTvShow) {
            switch (position) {
                case 0: return new PlayerEpisodesFragment();
                case 1: return new PlayerSimilarFragment();
                default: return new PlayerEpisodesFragment();
            }
        } else {
            // Every position returns the similar page, since a movie has only one tab.
            switch (position) {
                case 0: return new PlayerSimilarFragment();
                default: return new PlayerSimilarFragment();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Agar TV show hai to 2 tabs
        // Agar movie hai to 1 tab
        return isTvShow ? 2 : 1;
    }
}
