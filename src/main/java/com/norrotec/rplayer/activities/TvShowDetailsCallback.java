/*
 * First stage of loading a TV show for VodInfoViewModel: when base details arrive, this callback
 * chains a request for the translated overview, and if the details fail to load, the load ends in
 * ERROR.
 */
package com.norrotec.rplayer.activities;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.TvShow;

class TvShowDetailsCallback implements ContentRepository.DetailsCallback<TvShow> {
        final VodInfoViewModel viewModel;
        final String tvId;

        public TvShowDetailsCallback(VodInfoViewModel viewModel, String tvId) {
            this.viewModel = viewModel;
            this.tvId = tvId;
        }

        @Override
        public void onDetailsLoaded(TvShow tvShow) {
            // Details are not posted yet; the chained callback posts them whether or not the
            // translation succeeds.
            viewModel.repository.fetchTranslatedTvOverview(tvId, new TvShowOverviewCallback(this, tvShow));
        }

        @Override
        public void onDataNotAvailable(String err) {
            viewModel._uiState.setValue(VodInfoViewModel.UiState.ERROR);
        }
    }
