/*
 * Second stage of the movie load: this callback merges an optional translated overview into the
 * already loaded Movie, then publishes the details, the trailer key and SUCCESS on the view
 * model's LiveData.
 */
package com.norrotec.rplayer.activities;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Movie;

class MovieOverviewCallback implements ContentRepository.DetailsCallback<String> {
        final MovieDetailsCallback outer;
        final Movie details;

        public MovieOverviewCallback(MovieDetailsCallback outer, Movie details) {
            this.outer = outer;
            this.details = details;
        }

        @Override
        public void onDetailsLoaded(String translatedOverview) {
            // A null or empty translation keeps the original overview instead of blanking it.
            if (translatedOverview != null && !translatedOverview.isEmpty()) {
                details.setOverview(translatedOverview);
            }
            // Details and trailer key are set before SUCCESS, because setValue notifies active
            // observers at once, so anything reacting to SUCCESS can already read them.
            outer.viewModel._movieDetails.setValue(details);
            outer.viewModel._trailerKey.setValue(outer.viewModel.findTrailerKey(details.getVideos()));
            outer.viewModel._uiState.setValue(VodInfoViewModel.UiState.SUCCESS);
        }

        @Override
        public void onDataNotAvailable(String err) {
            // still post base details even if translation fails
            outer.viewModel._movieDetails.setValue(details);
            outer.viewModel._trailerKey.setValue(outer.viewModel.findTrailerKey(details.getVideos()));
            outer.viewModel._uiState.setValue(VodInfoViewModel.UiState.SUCCESS);
        }
    }
