/*
 * Defers one of two actions on a LiveStartPlaylistCallback. Selector 0 restores the last channel
 * and any other value shows the updating state, both through static methods that take the owner.
 */
package com.norrotec.rplayer.features.player;

// Runs one of two deferred Xtream loading callbacks, picked by selector.
public final class LiveStartPlaylistRunnable implements Runnable {
    public final int selector;
    public final LiveStartPlaylistCallback owner;

    public LiveStartPlaylistRunnable(LiveStartPlaylistCallback owner, int selector) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                LiveStartPlaylistCallback.restoreLastChannel(owner);
                break;
            default:
                LiveStartPlaylistCallback.showUpdatingState(owner);
                break;
        }
    }
}
