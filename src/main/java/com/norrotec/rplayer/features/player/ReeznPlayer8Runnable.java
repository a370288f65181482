package com.norrotec.rplayer.features.player;

// Runs one of two deferred Xtream loading callbacks, picked by selector.
public final class ReeznPlayer8Runnable implements Runnable {
    public final int selector;
    public final ReeznPlayer$8 owner;

    public ReeznPlayer8Runnable(ReeznPlayer$8 owner, int selector) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Selector 0 runs lambda$loadXtreamCodes$5 and every other value runs $3, so the numbering
        // does not follow the selector order.
        switch (selector) {
            case 0:
                ReeznPlayer$8.restoreLastChannel(owner);
                break;
            default:
                ReeznPlayer$8.showUpdatingState(owner);
                break;
        }
    }
}
