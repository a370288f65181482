/*
 * Second stage of the TV show load: this callback merges an optional translated storyline into the
 * loaded TvShow as its overview, then publishes the details, the trailer key and SUCCESS on the
 * view model's LiveData.
 */
package com.norrotec.rplayer.activities;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.TvShow;

class TvShowOverviewCallback implements ContentRepository.DetailsCallback<String> {
        final TvShowDetailsCallback outer;
        final TvShow details;

        public TvShowOverviewCallback(TvShowDetailsCallback outer, TvShow details) {
            this.outer = outer;
            this.details = details;
        }

        @Override
        public void onDetailsLoaded(String translatedStoryline) {
            // A null or empty translation keeps the original overview instead of blanking it.
            if (translatedStoryline != null && !translatedStoryline.isEmpty()) {
                details.setOverview(translatedStoryline);
            }
            // Details and trailer key are set before SUCCESS, because setValue notifies active
            // observers at once, so anything reacting to SUCCESS can already read them.
            outer.viewModel._tvShowDetails.setValue(details);
            outer.viewModel._trailerKey.setValue(outer.viewModel.findTrailerKey(details.getVideos()));
            outer.viewModel._uiState.setValue(VodInfoViewModel.UiState.SUCCESS);
        }

        @Override
        public void onDataNotAvailable(String err) {
            // still post base details even if translation fails
            outer.viewModel._tvShowDetails.setValue(details);
            outer.viewModel._trailerKey.setValue(outer.viewModel.findTrailerKey(details.getVideos()));
            outer.viewModel._uiState.setValue(VodInfoViewModel.UiState.SUCCESS);
        }
    }
