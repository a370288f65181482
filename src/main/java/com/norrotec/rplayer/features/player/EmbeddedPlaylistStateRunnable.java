/*
 * Lets a state change of the embedded playlist run later as a Runnable. The stored selector
 * chooses between clearing the loading state and showing the updating state, both static methods
 * of EmbeddedPlaylistCallback.
 */
package com.norrotec.rplayer.features.player;

// Runs one of two deferred playlist callbacks, picked by selector.
public final class EmbeddedPlaylistStateRunnable implements Runnable {
    public final int selector;
    public final EmbeddedPlaylistCallback owner;

    public EmbeddedPlaylistStateRunnable(EmbeddedPlaylistCallback owner, int selector) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                EmbeddedPlaylistCallback.clearLoadingState(owner);
                break;
            default:
                EmbeddedPlaylistCallback.showUpdatingState(owner);
                break;
        }
    }
}
