package com.norrotec.rplayer.features.mainfragments;

import android.graphics.Typeface;

import unnamed.TabItem;
import unnamed.TabSelectionListener;

/**
 * Bolds the selected tab's title and returns the previously selected one to normal weight.
 */
class MyListTabSelectionListener implements TabSelectionListener {

    private final FragmentMylist fragment;

    public MyListTabSelectionListener(FragmentMylist fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onTabSelected(TabItem tab) {
        fragment.updateTabFont(tab, Typeface.BOLD);
    }

    @Override
    public void onTabUnselected(TabItem tab) {
        fragment.updateTabFont(tab, Typeface.NORMAL);
    }

    @Override
    public void onTabReselected(TabItem tab) {
        // No action needed for reselection
    }
}
