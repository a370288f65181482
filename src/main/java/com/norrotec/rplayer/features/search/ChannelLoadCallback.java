/*
 * Connects the playlist load that the search view model starts to its channel results. A
 * successful load runs the name match for the captured query. A failed load posts an empty channel
 * list. Both paths then run the optional completion callback, which counts down the parallel
 * search.
 */
package com.norrotec.rplayer.features.search;

import com.norrotec.rplayer.features.channels.PlaylistManager;

import java.util.ArrayList;

class ChannelLoadCallback implements PlaylistManager.LoadCallback {
    final SearchViewModel viewModel;
    final String query;
    final Runnable onComplete;

    public ChannelLoadCallback(SearchViewModel viewModel, String query, Runnable onComplete) {
        this.viewModel = viewModel;
        this.query = query;
        this.onComplete = onComplete;
    }

    @Override
    public void onError(String errorMessage) {
        viewModel._tvChannelResults.postValue(new ArrayList<>());
        if (onComplete != null) {
            onComplete.run();
        }
    }

    @Override
    public void onSuccess() {
        viewModel.executeChannelSearch(query);
        if (onComplete != null) {
            onComplete.run();
        }
    }

    @Override
    public void onUpdateStarted() {
    }
}
