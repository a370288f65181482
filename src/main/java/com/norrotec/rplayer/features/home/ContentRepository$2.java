package com.norrotec.rplayer.features.home;

import androidx.annotation.NonNull;

import com.norrotec.rplayer.models.TvShow;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the show-details response, then chains an images request for the same id and apiKey
 * before reporting.
 */
class ContentRepository$2 implements Callback<TvShow> {
    final ContentRepository repository;
    final ContentRepository.DetailsCallback callback;
    final String apiKey;
    final String id;

    public ContentRepository$2(ContentRepository repository, String id, String apiKey, ContentRepository.DetailsCallback callback){
        this.repository = repository;
        this.id = id;
        this.apiKey = apiKey;
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull Call<TvShow> call, @NonNull Response<TvShow> tvResponse) {
        if (tvResponse.isSuccessful() && tvResponse.body() != null) {
            final TvShow tvShow = tvResponse.body();
            repository.apiService.getImages("tv", id, apiKey).enqueue(new ContentRepository$2$1(this, tvShow));
        } else {
            // Any unsuccessful status or empty body is reported with this fixed text, whatever the
            // real status code was.
            callback.onDataNotAvailable("Error 404");
        }
    }

    @Override
    public void onFailure(@NonNull Call<TvShow> call, @NonNull Throwable t) {
        // getMessage() may be null.
        callback.onDataNotAvailable(t.getMessage());
    }
}
