package com.norrotec.rplayer.features.tvshows;

import com.ironsource.mediationsdk.sdk.InitializationListener;

/**
 * Runs the banner load on the UI thread once IronSource init completes. Nothing runs if the
 * fragment has no activity by then.
 */
class TvShowsFragment$2 implements InitializationListener {
    final TvShowsFragment owner;

    public TvShowsFragment$2(TvShowsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationComplete() {
        if (owner.getActivity() != null) {
            owner.getActivity().runOnUiThread(new FragmentActionRunnable(this, 2));
        }
    }

    /**
     * Static forwarder to the private executeBannerLoad.
     */
    public static void runBannerLoad(TvShowsFragment$2 listener) {
        listener.executeBannerLoad();
    }

    private void executeBannerLoad() {
        owner.executeIronSourceBannerLoad();
    }
}
