/*
 * First stage of loading a movie for VodInfoViewModel: when base details arrive, this callback
 * chains a request for the translated overview, and if the details fail to load, the load ends in
 * ERROR.
 */
package com.norrotec.rplayer.activities;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Movie;

class MovieDetailsCallback implements ContentRepository.DetailsCallback<Movie> {
        final VodInfoViewModel viewModel;
        final String movieId;

        public MovieDetailsCallback(VodInfoViewModel viewModel, String movieId) {
            this.viewModel = viewModel;
            this.movieId = movieId;
        }

        @Override
        public void onDetailsLoaded(Movie movie) {
            // Details are not posted yet; the chained callback posts them whether or not the
            // translation succeeds.
            viewModel.repository.fetchTranslatedMovieOverview(movieId, new MovieOverviewCallback(this, movie));
        }

        @Override
        public void onDataNotAvailable(String err) {
            viewModel._uiState.setValue(VodInfoViewModel.UiState.ERROR);
        }
    }
