package com.norrotec.rplayer.features.tvshows;

/**
 * A single Runnable that dispatches on actionId. The target must have the type its action casts
 * to, or run throws ClassCastException.
 */
public final class FragmentActionRunnable implements Runnable {
    public final int actionId;
    public final Object target;

    public FragmentActionRunnable(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0:
                TvShowsFragment.loadBannerAd((TvShowsFragment) this.target);
                break;
            case 1:
                TvShowsFragment.advanceSlider((TvShowsFragment) this.target);
                break;
            // Every id other than 0 and 1 lands here, so the target must be a TvShowsFragment.BannerInitListener.
            default:
                TvShowsFragment.BannerInitListener.runBannerLoad((TvShowsFragment.BannerInitListener) this.target);
                break;
        }
    }
}
