/*
 * Hands IronSource initialisation completion back to DramaFragment, starting its banner load on
 * the UI thread unless the fragment no longer has an activity.
 */
package com.norrotec.rplayer.features.home;

import com.ironsource.mediationsdk.sdk.InitializationListener;

class IronSourceInitListener implements InitializationListener {
    final DramaFragment fragment;

    public IronSourceInitListener(DramaFragment dramaFragment) {
        this.fragment = dramaFragment;
    }

    @Override
    public void onInitializationComplete() {
        if (this.fragment.getActivity() != null) {
            // Load the banner on the UI thread
            this.fragment.getActivity().runOnUiThread(() -> this.fragment.executeIronSourceBannerLoad());
        }
    }
}
