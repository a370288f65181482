/*
 * Routes a row's focus change to the static applyRowFocus of either the preferences option adapter
 * or the subtitle track adapter. It passes the view holder and a flag captured at construction,
 * along with the focus state the view reports.
 */
package com.norrotec.rplayer.features.player;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Forwards focus changes of option or track rows, picked by selector.
public final class OptionFocusChangeListener implements View.OnFocusChangeListener {
    public final int selector;
    /**
     * Fixed when the listener is built. It is separate from the gainedFocus value that the
     * framework passes on each change.
     */
    public final boolean hasFocus;
    public final RecyclerView.ViewHolder viewHolder;

    public OptionFocusChangeListener(RecyclerView.ViewHolder viewHolder, boolean hasFocus, int selector) {
        this.selector = selector;
        this.viewHolder = viewHolder;
        this.hasFocus = hasFocus;
    }

    @Override
    public final void onFocusChange(View view, boolean gainedFocus) {
        switch (selector) {
            case 0:
                PlayerPreferencesFragment.OptionAdapter.applyRowFocus(
                        (PlayerPreferencesFragment.OptionAdapter.OptionViewHolder) viewHolder, hasFocus, view,
                        gainedFocus);
                break;
            default:
                PlayerSubtitleFragment.TrackAdapter.applyRowFocus(
                        (PlayerSubtitleFragment.TrackAdapter.TrackViewHolder) viewHolder, hasFocus, view,
                        gainedFocus);
                break;
        }
    }
}
