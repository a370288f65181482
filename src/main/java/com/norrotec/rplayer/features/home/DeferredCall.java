/*
 * A Runnable that runs one of four fixed callbacks later. The kind chosen at construction decides
 * how run casts target and which method it calls, so each kind must be paired with a target of the
 * matching type.
 */
package com.norrotec.rplayer.features.home;

import java.util.function.Consumer;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredCall(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Dispatches to the callback selected by kind
    public final void run() {
        int kind = this.kind;
        final Object target = this.target;
        switch (kind) {
            // Although default is written first, Java still matches every case label, so only
            // kinds other than 0, 1 and 2 reach it. A mismatched target throws ClassCastException
            // on the cast.
            default: {
                ((Consumer<String>) target).accept("Execution interrupted.");
                return;
            }
            case 2: {
                ((ContentRepository.AppConfigCallback) target).onConfigFailed("Failed to load app config.");
                return;
            }
            case 1: {
                ((HomeFragment) target).executeIronSourceBannerLoad();
                return;
            }
            case 0: {
                ((DramaFragment) target).executeIronSourceBannerLoad();
                return;
            }
        }
    }
}
