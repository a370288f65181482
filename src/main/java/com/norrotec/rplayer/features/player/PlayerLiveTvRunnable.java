/*
 * Defers a live TV fragment update. Selector 0 shows the load error, and any other value hides the
 * loading state and builds the UI, so either outcome can be queued as the same Runnable type.
 */
package com.norrotec.rplayer.features.player;

// Runs one of the live TV playlist callbacks, picked by selector.
public final class PlayerLiveTvRunnable implements Runnable {
    public final int selector;
    public final PlayerLiveTvFragment liveTvFragment;

    public PlayerLiveTvRunnable(PlayerLiveTvFragment liveTvFragment, int selector) {
        this.selector = selector;
        this.liveTvFragment = liveTvFragment;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                liveTvFragment.showLoadError();
                break;
            default:
                liveTvFragment.hideLoadingAndBuildUI();
                break;
        }
    }
}
