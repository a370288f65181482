/*
 * One click listener class serves eight handlers across the player screens. The selector chosen at
 * construction decides which handler runs, and owner and argument are cast to the types that
 * handler needs. If the selector and the objects given at construction do not match, nothing fails
 * until the view is clicked, and then the cast throws ClassCastException.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

import com.norrotec.rplayer.models.Episode;

import java.util.List;

// Forwards clicks to one of several player handlers, picked by selector.
public final class DialogClickListener implements View.OnClickListener {
    /**
     * Values 0 to 6 each pick a case. Any other value falls to the default, which plays an
     * episode.
     */
    public final int selector;
    public final Object owner;
    /**
     * Depending on the case, this is a view holder, list, preferences, layout, dialog or episode.
     * Case 3 ignores it.
     */
    public final Object argument;

    public DialogClickListener(int selector, Object owner, Object argument) {
        this.selector = selector;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
            case 0:
                ((PlayerPreferencesFragment.OptionAdapter) owner).handleRowClick(
                        (PlayerPreferencesFragment.OptionAdapter.OptionViewHolder) argument, view);
                break;
            case 1:
                ((PlayerSubtitleFragment.TrackAdapter) owner).handleRowClick(
                        (PlayerSubtitleFragment.TrackAdapter.TrackViewHolder) argument, view);
                break;
            case 2:
                ((PlayerEpisodesFragment) owner).showSeasonPicker((List) argument, view);
                break;
            case 3:
                ((PlayerVodInfoHelper) owner).handleSaveClick(view);
                break;
            case 4:
                ((ReeznPlayer) owner).closeSyncOverlay((FrameLayout) argument, view);
                break;
            case 5:
                ((ReeznPlayer) owner).dismissTutorial((SharedPreferences) argument, view);
                break;
            case 6:
                ((ReeznPlayer) owner).exitOnAdultWarning((AlertDialog) argument, view);
                break;
            default:
                ((ReeznPlayer) owner).playEpisodeFromButton((Episode) argument, view);
                break;
        }
    }
}
