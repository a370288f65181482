package com.norrotec.rplayer.features.home;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Runnable that holds the adapter, RecyclerView and direction given at construction. All three are
 * final, so every run uses the same values.
 */
class LiveTvAdapter$1 implements Runnable {
    final LiveTvAdapter adapter;
    final RecyclerView recyclerView;
    final int direction;

    public LiveTvAdapter$1(LiveTvAdapter adapter, RecyclerView recyclerView, int direction) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.direction = direction;
    }

    @Override
    public void run() {
        if (!adapter.isScrolling) return;
        View focused = recyclerView.getFocusedChild();
        int position = focused != null ? recyclerView.getChildAdapterPosition(focused) : RecyclerView.NO_POSITION;
        if (position == RecyclerView.NO_POSITION) {
            adapter.isScrolling = false;
            return;
        }
        int target = direction == KeyEvent.KEYCODE_DPAD_DOWN ? position + 1 : position - 1;
        if (target < 0 || target >= adapter.getItemCount()) {
            adapter.isScrolling = false;
            return;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(target);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else {
            recyclerView.scrollToPosition(target);
        }
        adapter.scrollHandler.postDelayed(this, 40);
    }
}
