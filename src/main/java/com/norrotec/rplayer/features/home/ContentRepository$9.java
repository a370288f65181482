package com.norrotec.rplayer.features.home;

import androidx.annotation.NonNull;

import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.TvShow;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Unlike the translation callbacks, failures here go to onDataNotAvailable rather than arriving as
 * a null result.
 */
class ContentRepository$9 implements Callback<PaginatedResponse<TvShow>> {
    final ContentRepository.DetailsCallback callback;
    final ContentRepository repository;

    public ContentRepository$9(ContentRepository repository, ContentRepository.DetailsCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull Call<PaginatedResponse<TvShow>> callWS, @NonNull Response<PaginatedResponse<TvShow>> response) {
        if (response.isSuccessful() && response.body() != null) {
            // The whole PaginatedResponse is passed on, not just its results list.
            callback.onDetailsLoaded(response.body());
        } else {
            callback.onDataNotAvailable("Failed to search TV shows.");
        }
    }

    @Override
    public void onFailure(@NonNull Call<PaginatedResponse<TvShow>> call, @NonNull Throwable t) {
        // getMessage() may be null.
        callback.onDataNotAvailable(t.getMessage());
    }
}
