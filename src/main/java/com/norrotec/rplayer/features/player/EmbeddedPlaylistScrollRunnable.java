/*
 * Holds an owner and an int so that scrolling the categories or channels list can run later as a
 * Runnable. It calls a static EmbeddedPlaylistCallback method with the stored value.
 */
package com.norrotec.rplayer.features.player;

// Runs one of two deferred playlist callbacks with an int argument, picked by selector.
public final class EmbeddedPlaylistScrollRunnable implements Runnable {
    public final int selector;
    public final EmbeddedPlaylistCallback owner;
    public final int value;

    /**
     * The parameters come as owner, value, selector, which is not the order the fields are
     * assigned in.
     */
    public EmbeddedPlaylistScrollRunnable(EmbeddedPlaylistCallback owner, int value, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                EmbeddedPlaylistCallback.scrollCategoriesTo(owner, value);
                break;
            default:
                EmbeddedPlaylistCallback.scrollChannelsTo(owner, value);
                break;
        }
    }
}
