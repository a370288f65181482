package com.norrotec.rplayer.features.home;

import androidx.annotation.NonNull;

import com.norrotec.rplayer.models.ImagesResponse;
import com.norrotec.rplayer.models.TvShow;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ContentRepository$2$1 implements Callback<ImagesResponse> {
    final ContentRepository$2 outer;
    final TvShow tvShow;

    public ContentRepository$2$1(ContentRepository$2 outer, TvShow tvShow) {
        this.outer = outer;
        this.tvShow = tvShow;
    }

    @Override
    public void onResponse(@NonNull Call<ImagesResponse> imagesCall, @NonNull Response<ImagesResponse> imagesResponse) {
        if (imagesResponse.isSuccessful() && imagesResponse.body() != null) {
            tvShow.setImages(imagesResponse.body());
        }
        // The show is delivered even when the images response is unsuccessful or empty, so images
        // never block details.
        outer.callback.onDetailsLoaded(tvShow);
    }

    @Override
    public void onFailure(@NonNull Call<ImagesResponse> imagesCall, @NonNull Throwable t) {
        // A failed images request still returns the show, just without images.
        outer.callback.onDetailsLoaded(tvShow);
    }
}
