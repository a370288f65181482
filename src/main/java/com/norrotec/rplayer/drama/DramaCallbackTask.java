/*
 * Packs one of two deferred calls into a Runnable so it can be handed to a thread or handler. Kind
 * 0 delivers an episode-target list to an EpisodeTargetsCallback, and any other kind starts a
 * target fetch on a DramaStreamExtractor.
 */
package com.norrotec.rplayer.drama;

import java.util.List;

public final class DramaCallbackTask implements Runnable {

    public final int kind;
    public final Object target;
    public final String label;
    public final Object payload;

    public DramaCallbackTask(Object target, String label, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.label = label;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String label = this.label;
        Object payload = this.payload;
        Object target = this.target;
        // The casts assume target and payload were built to match kind, so a mismatch throws
        // ClassCastException when the task runs, not when it is constructed.
        switch (kind) {
            case 0:
                ShowsActivity.EpisodeTargetsCallback.dispatchSuccess((ShowsActivity.EpisodeTargetsCallback)target, label, (List)payload);
                return;
            default:
                DramaStreamExtractor.runFetchTargets((DramaStreamExtractor)target, label, (DramaStreamExtractor.TargetsCallback)payload);
                return;
        }
    }
}
