/*
 * Packs seven no-argument deferred actions into one Runnable. The selector picks the action, and
 * target is cast to the receiving type, which either gets an instance method call or is passed to
 * a static helper. The actions cover banner and ad loading, forwarding a subtitle failure,
 * refreshing the episode list and server list focus, and hiding gesture indicators.
 */
package com.norrotec.rplayer.features.player;

// Runs one of several deferred player callbacks, picked by selector.
public final class PlayerActionRunnable implements Runnable {
    public final int selector;
    public final Object target;

    public PlayerActionRunnable(Object target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                ((PlayerAdHelper.BannerInitListener) target).runBannerLoad();
                break;
            case 1:
                PlayerServerHelper.SubtitleFetchCallback.forwardSubtitlesFailed((PlayerServerHelper.SubtitleFetchCallback) target);
                break;
            case 2:
                ((PlayerAdHelper) target).loadAdNetworkLogic();
                break;
            case 3:
                ((PlayerEpisodesFragment) target).notifyAdapterChanged();
                break;
            case 4:
                // Here the target is a PlayerUiController, handed to a static method of
                // PlayerGestureHelper.
                PlayerGestureHelper.hideIndicatorsView((PlayerUiController) target);
                break;
            case 5:
                PlayerPlaylistFragment.refreshEpisodeList((PlayerPlaylistFragment) target);
                break;
            default:
                ((PlayerPreferencesFragment) target).focusServerList();
                break;
        }
    }
}
