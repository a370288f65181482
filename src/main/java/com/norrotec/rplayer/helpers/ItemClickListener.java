/*
 * Lets list adapters share one OnClickListener class: it keeps the adapter, the bound item and a
 * kind, and on click casts them and forwards to the matching adapter's static handler along with
 * the clicked view.
 */
package com.norrotec.rplayer.helpers;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.models.Language;
import com.norrotec.rplayer.models.SortOrder;

// Click handler shared by list adapters; kind selects the adapter type
public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final RecyclerView.Adapter<?> adapter;
    public final Object item;

    public ItemClickListener(RecyclerView.Adapter<?> adapter, Object item, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object item = this.item;
        RecyclerView.Adapter<?> adapter = this.adapter;
        // Kind 0 is the sort options adapter with a SortOrder item; every other kind is treated as
        // a LanguageAdapter with a Language item.
        switch (kind) {
            case 0:
                SortBottomSheetFragment.SortOptionsAdapter.runItemClick((SortBottomSheetFragment.SortOptionsAdapter) adapter, (SortOrder) item, view);
                return;
            default:
                LanguageAdapter.runLanguageClick((LanguageAdapter) adapter, (Language) item, view);
                return;
        }
    }
}
