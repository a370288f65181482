/*
 * Click listener for one search-history entry that hands the entry's text to a supplied consumer
 * when its view is clicked.
 */
package com.norrotec.rplayer.features.search;

import android.view.View;

import java.util.function.Consumer;

public final class HistoryActionListener implements View.OnClickListener {
    public final int actionType;
    public final String item;
    public final Consumer consumer;

    public HistoryActionListener(Consumer consumer, String item, int actionType) {
        this.actionType = actionType;
        this.consumer = consumer;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every action type, 0 or any other, ends in the same call: the stored item is passed to
        // the consumer.
        switch (this.actionType) {
            case 0:
                this.consumer.accept(this.item);
                return;
            default:
                this.consumer.accept(this.item);
                return;
        }
    }
}
