package com.norrotec.rplayer.features.search;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.TvShow;

import java.util.Objects;

import noxid.fox.sckit.VMPPBridge;

/**
 * Page callback for TV search results. It matches the inline movie callback in loadMoreMovies.
 */
class TvShowsPageCallback implements ContentRepository.DetailsCallback<PaginatedResponse<TvShow>> {
    final SearchViewModel viewModel;
    final String queryForThisCall;
    final Runnable onComplete;

    public TvShowsPageCallback(SearchViewModel viewModel, String queryForThisCall, Runnable onComplete) {
        this.viewModel = viewModel;
        this.queryForThisCall = queryForThisCall;
        this.onComplete = onComplete;
    }

    @Override
    public void onDataNotAvailable(String error) {
        // A failure for an earlier query leaves the loading flag alone, because that flag now
        // belongs to the newer request.
        if (Objects.equals(this.queryForThisCall, this.viewModel.currentQuery)) {
            this.viewModel.isTvLoading = false;
        }
        // Completion runs whether or not the query still matches.
        if (this.onComplete != null) {
            this.onComplete.run();
        }
    }

    @Override
    public void onDetailsLoaded(PaginatedResponse<TvShow> paginatedResponse) {
        VMPPBridge.invoke(8140, new Object[]{this, paginatedResponse});
    }
}
