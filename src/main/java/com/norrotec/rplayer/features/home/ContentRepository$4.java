package com.norrotec.rplayer.features.home;

import androidx.annotation.NonNull;

import com.norrotec.rplayer.models.TvShow;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Errors are never reported here. Every outcome goes to onDetailsLoaded, with null meaning there
 * is no usable overview.
 */
class ContentRepository$4 implements Callback<TvShow> {
    final ContentRepository.DetailsCallback callback;
    final ContentRepository repository;

    public ContentRepository$4(ContentRepository repository, ContentRepository.DetailsCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Call<TvShow> call, @NonNull Throwable t) {
        callback.onDetailsLoaded(null);
    }

    @Override
    public void onResponse(@NonNull Call<TvShow> resp, @NonNull Response<TvShow> response) {
        // An empty overview is treated the same as a missing one.
        if (response.isSuccessful() && response.body() != null && response.body().getOverview() != null && !response.body().getOverview().isEmpty()) {
            callback.onDetailsLoaded(response.body().getOverview());
        } else {
            callback.onDetailsLoaded(null); // Fail silently
        }
    }
}
