/*
 * Defers one of three two-argument callbacks. Case 0 delivers a resolved drama stream with its
 * source. The other cases report a subtitle sync error with its dialog, through one of two
 * callback types. Only extra is typed Serializable: it holds a ResolvedStream in case 0 and an
 * Exception otherwise. Owner and argument stay Object and are cast per case.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;

import com.norrotec.rplayer.drama.DramaStreamExtractor;
import com.norrotec.rplayer.models.StreamSource;

import java.io.Serializable;

// Runs one of several deferred callbacks with two arguments, picked by selector.
public final class SerializableArgRunnable implements Runnable {
    public final int selector;
    public final Object owner;
    public final Object argument;
    public final Serializable extra;

    /**
     * The parameters come as selector, extra, owner, argument, which is not the order of the
     * fields.
     */
    public SerializableArgRunnable(int selector, Serializable extra, Object owner, Object argument) {
        this.selector = selector;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                PlayerServerHelper.DramaSourceCallback.forwardSuccess((PlayerServerHelper.DramaSourceCallback) owner, (StreamSource) argument,
                        (DramaStreamExtractor.ResolvedStream) extra);
                break;
            case 1:
                PlayerSubtitleFragment.SubtitleSyncCallback.showSyncError((PlayerSubtitleFragment.SubtitleSyncCallback) owner,
                        (AlertDialog) argument, (Exception) extra);
                break;
            default:
                PlayerSubtitleSyncCallback.handleError((PlayerSubtitleSyncCallback) owner, (androidx.appcompat.app.AlertDialog) argument, (Exception) extra);
                break;
        }
    }
}
