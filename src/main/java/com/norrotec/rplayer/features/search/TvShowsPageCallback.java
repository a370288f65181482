/*
 * Applies one page of TV show search results to SearchViewModel, in the same way as the movie
 * callback. The query and search generation are captured at construction. Only a response that
 * still matches both appends its filtered items, updates the page count and clears the loading
 * flag.
 */
package com.norrotec.rplayer.features.search;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class TvShowsPageCallback implements ContentRepository.DetailsCallback<PaginatedResponse<TvShow>> {
    final SearchViewModel viewModel;
    final String queryForThisCall;
    final Runnable onComplete;
    final int generationForThisCall;

    public TvShowsPageCallback(SearchViewModel viewModel, String queryForThisCall, Runnable onComplete) {
        this.viewModel = viewModel;
        this.queryForThisCall = queryForThisCall;
        this.onComplete = onComplete;
        // Read at construction, which loadMoreTvShows does right before sending the request, so
        // this is the generation of the search that asked for this page.
        this.generationForThisCall = viewModel.searchGeneration;
    }

    @Override
    public void onDataNotAvailable(String error) {
        if (Objects.equals(this.queryForThisCall, this.viewModel.currentQuery) && this.generationForThisCall == this.viewModel.searchGeneration) {
            this.viewModel.isTvLoading = false;
        }
        // Runs for stale and current responses alike, so the parallel-search counter of the
        // originating search still counts down.
        if (this.onComplete != null) {
            this.onComplete.run();
        }
    }

    @Override
    public void onDetailsLoaded(PaginatedResponse<TvShow> paginatedResponse) {
        if (Objects.equals(this.queryForThisCall, this.viewModel.currentQuery) && this.generationForThisCall == this.viewModel.searchGeneration) {
            List<TvShow> tvShows = viewModel._tvResults.getValue() != null ? new ArrayList<>(viewModel._tvResults.getValue()) : new ArrayList<>();
            tvShows.addAll(viewModel.filterValidContent(paginatedResponse.getResults()));
            viewModel._tvResults.setValue(tvShows);
            viewModel.totalTvPages = paginatedResponse.getTotalPages();
            viewModel.tvPage++;
            viewModel.isTvLoading = false;
        }
        if (this.onComplete != null) {
            this.onComplete.run();
        }
    }
}
