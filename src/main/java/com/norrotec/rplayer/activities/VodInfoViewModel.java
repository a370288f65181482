/*
 * Holds the detail screen's state as LiveData. loadDetails sets LOADING and starts a movie or TV
 * fetch, whose callbacks write results back into the package-private mutable fields, while the UI
 * observes the public read-only views of those same objects.
 */
package com.norrotec.rplayer.activities;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.api.TmdbApiService;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;
import com.norrotec.rplayer.models.Video;

public class VodInfoViewModel extends AndroidViewModel {

    public enum UiState {LOADING, SUCCESS, ERROR}

    /**
     * The mutable fields are package-private so the callback classes in this package can post to
     * them. Each public LiveData field exposes the same object without a public setter.
     */
    final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    public final LiveData<UiState> uiState = _uiState;

    final MutableLiveData<String> _trailerKey = new MutableLiveData<>();
    public final LiveData<String> trailerKey = _trailerKey;

    final MutableLiveData<Movie> _movieDetails = new MutableLiveData<>();
    public final LiveData<Movie> movieDetails = _movieDetails;

    final MutableLiveData<TvShow> _tvShowDetails = new MutableLiveData<>();
    public final LiveData<TvShow> tvShowDetails = _tvShowDetails;

    final ContentRepository repository;

    public VodInfoViewModel(Application application) {
        super(application);
        this.repository = new ContentRepository(application);
    }

    public void loadDetails(String id, String mediaType) {
        _uiState.setValue(UiState.LOADING);
        // Any mediaType other than exactly "movie", including null, takes the TV path.
        if ("movie".equals(mediaType)) {
            repository.fetchMovieDetails(id, new MovieDetailsCallback(this, id));
        } else {
            repository.fetchTvShowDetails(id, new TvShowDetailsCallback(this, id));
        }
    }

    final String findTrailerKey(TmdbApiService.ApiResponse<Video> videos) {
        if (videos != null && videos.results != null && !videos.results.isEmpty()) {
            for (Video video : videos.results) {
                // Returns the key of the first video whose type is Trailer and whose site is
                // YouTube, ignoring case. Returns null when nothing matches or the list is null or
                // empty.
                if ("Trailer".equalsIgnoreCase(video.getType()) && "YouTube".equalsIgnoreCase(video.getSite())) {
                    return video.getKey();
                }
            }
        }
        return null;
    }

}
