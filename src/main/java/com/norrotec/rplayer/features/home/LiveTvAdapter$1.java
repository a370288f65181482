package com.norrotec.rplayer.features.home;

import androidx.recyclerview.widget.RecyclerView;

import noxid.fox.sckit.VMPPBridge;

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
        VMPPBridge.invoke(7685, new Object[]{ this });
    }
}
