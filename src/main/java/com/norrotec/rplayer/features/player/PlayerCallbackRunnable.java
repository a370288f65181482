/*
 * Bundles eleven one-argument deferred callbacks into a single Runnable class, selected by an int.
 * They cover drama target and subtitle fetch results, subtitle sync outcomes, playlist loading and
 * errors, applying subtitles, playing an episode, and a focus call on the subtitle fragment. Both
 * owner and argument are stored as Object and cast per case at run time. The constructor's
 * selector must match the objects given, or run throws ClassCastException.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.view.View;

import com.norrotec.rplayer.models.Episode;

import java.util.List;

// Runs one of several deferred player callbacks with one argument, picked by selector.
public final class PlayerCallbackRunnable implements Runnable {
    /**
     * Values 0 to 9 each name a case. Any other value reaches the default, which reports a sync
     * error from an Exception argument.
     */
    public final int selector;
    public final Object owner;
    public final Object argument;

    public PlayerCallbackRunnable(int selector, Object owner, Object argument) {
        this.selector = selector;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                PlayerServerHelper.DramaTargetsCallback.forwardSuccess((PlayerServerHelper.DramaTargetsCallback) owner, (List) argument);
                break;
            case 1:
                PlayerServerHelper.DramaTargetsCallback.forwardError((PlayerServerHelper.DramaTargetsCallback) owner, (String) argument);
                break;
            case 2:
                PlayerServerHelper.SubtitleFetchCallback.forwardSubtitlesLoaded((PlayerServerHelper.SubtitleFetchCallback) owner, (List) argument);
                break;
            case 3:
                // Cases 3 and 4 take different AlertDialog classes: the platform one here and the
                // AndroidX one in case 4.
                PlayerSubtitleFragment.SubtitleSyncCallback.showSyncSuccess((PlayerSubtitleFragment.SubtitleSyncCallback) owner,
                        (AlertDialog) argument);
                break;
            case 4:
                PlayerSubtitleSyncCallback.handleSuccess((PlayerSubtitleSyncCallback) owner, (androidx.appcompat.app.AlertDialog) argument);
                break;
            case 5:
                EmbeddedPlaylistCallback.loadPlaylistCategories((EmbeddedPlaylistCallback) owner, (String) argument);
                break;
            case 6:
                LiveStartPlaylistCallback.showLoadError((LiveStartPlaylistCallback) owner, (String) argument);
                break;
            case 7:
                ((PlayerController) owner).applyLoadedSubtitles((List) argument);
                break;
            case 8:
                // The owner here is the ReeznPlayer, even though the static method lives on
                // PlayerPlaylistFragment.
                PlayerPlaylistFragment.playEpisodeInPlayer((ReeznPlayer) owner, (Episode) argument);
                break;
            case 9:
                PlayerSubtitleFragment.onFocusAudio((PlayerSubtitleFragment) owner, (View) argument);
                break;
            default:
                SubtitleSyncHelper.notifyError((SubtitleSyncHelper.SyncCallback) owner,
                        (Exception) argument);
                break;
        }
    }
}
