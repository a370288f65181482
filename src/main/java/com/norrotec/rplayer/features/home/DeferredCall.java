package com.norrotec.rplayer.features.home;

import java.util.function.Consumer;

/**
 * Runnable that picks a static callback by kind. The target must be the type that kind expects, or
 * run() throws ClassCastException.
 */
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
            // Any kind other than 0, 1 or 2 treats the target as a Consumer.
            default: {
                ContentRepository.invokeConsumer((Consumer) target);
                return;
            }
            case 2: {
                ContentRepository.invokeAppConfigCallback((ContentRepository.AppConfigCallback) target);
                return;
            }
            case 1: {
                HomeFragment$3.runHomeCallback((HomeFragment$3) target);
                return;
            }
            case 0: {
                DramaFragment$1.runDramaCallback((DramaFragment$1) target);
                return;
            }
        }
    }
}
