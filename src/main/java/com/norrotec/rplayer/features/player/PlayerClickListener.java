/*
 * Dispatches a click to one of three handlers, using two captured values. The handlers cover a
 * quality row click, a category row click, and continuing past an adult warning. The field named
 * viewHolder holds an AlertDialog in the default case, and extra holds a quality, a category name
 * or an Intent.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.norrotec.rplayer.models.HlsQuality;

// Forwards clicks with two captured values to a handler, picked by selector.
public final class PlayerClickListener implements View.OnClickListener {
    public final int selector;
    public final Object owner;
    public final Object viewHolder;
    public final Object extra;

    /**
     * The selector is the second parameter here, after owner, unlike in the sibling listeners.
     */
    public PlayerClickListener(Object owner, int selector, Object viewHolder, Object extra) {
        this.selector = selector;
        this.owner = owner;
        this.viewHolder = viewHolder;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
            case 0:
                ((QualityAdapter) owner).handleItemClick(
                        (QualityAdapter.ViewHolder) viewHolder, (HlsQuality) extra, view);
                break;
            case 1:
                ((CategoryAdapter) owner).handleCategoryClick(
                        (CategoryAdapter.ViewHolder) viewHolder, (String) extra, view);
                break;
            default:
                ((ReeznPlayer) owner).continueAfterAdultWarning((AlertDialog) viewHolder,
                        (Intent) extra, view);
                break;
        }
    }
}
