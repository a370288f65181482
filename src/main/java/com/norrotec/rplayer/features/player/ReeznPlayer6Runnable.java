package com.norrotec.rplayer.features.player;

// Runs one of two deferred playlist callbacks, picked by selector.
public final class ReeznPlayer6Runnable implements Runnable {
    public final int selector;
    public final ReeznPlayer$6 owner;

    public ReeznPlayer6Runnable(ReeznPlayer$6 owner, int selector) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only 0 runs the fallback callback. Every other value, even an invalid one, runs the
        // parseM3U callback.
        switch (selector) {
            case 0:
                ReeznPlayer$6.clearLoadingState(owner);
                break;
            default:
                ReeznPlayer$6.showUpdatingState(owner);
                break;
        }
    }
}
