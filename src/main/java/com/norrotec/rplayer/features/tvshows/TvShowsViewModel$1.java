package com.norrotec.rplayer.features.tvshows;

import com.norrotec.rplayer.features.home.ContentRepository;

/**
 * Repository callback that writes load results back into the view model.
 */
class TvShowsViewModel$1 implements ContentRepository.LoadTvShowsCallback {
    final TvShowsViewModel viewModel;

    public TvShowsViewModel$1(TvShowsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onDataLoaded(ContentRepository.TvShowsContent content) {
        // Content and slider are set before SUCCESS, so uiState observers find the data already in
        // place.
        viewModel._tvShowsContent.setValue(content);
        viewModel.processSliderItems(content);
        viewModel._uiState.setValue(TvShowsViewModel.UiState.SUCCESS);
    }

    @Override
    public void onDataLoadFailed(String message) {
        // Earlier content and slider values stay as they were; only the state changes.
        viewModel._uiState.setValue(TvShowsViewModel.UiState.ERROR);
    }
}
