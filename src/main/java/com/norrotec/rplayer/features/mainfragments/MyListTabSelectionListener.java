/*
 * Keeps the selected my-list tab title bold and the one losing selection normal by calling
 * FragmentMylist.updateTabFont; reselecting a tab changes nothing.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.graphics.Typeface;

import com.google.android.material.tabs.TabLayout;

class MyListTabSelectionListener implements TabLayout.OnTabSelectedListener {

    /**
     * Held so each selection change can reach the fragment's tab views; set once in the
     * constructor.
     */
    private final FragmentMylist fragment;

    public MyListTabSelectionListener(FragmentMylist fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        fragment.updateTabFont(tab, Typeface.BOLD);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        fragment.updateTabFont(tab, Typeface.NORMAL);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // No action needed for reselection
    }
}
