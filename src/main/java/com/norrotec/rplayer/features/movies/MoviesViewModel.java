package com.norrotec.rplayer.features.movies;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SliderItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ViewModel for MoviesFragment.
 * It manages the UI state related to data loading and processing for the movies section.
 */
public class MoviesViewModel extends AndroidViewModel {

    /**
     * A backdrop path is appended to this base. For example, "/x.jpg" becomes ".../w1280/x.jpg".
     */
    private static String TMDB_IMAGE_BASE_URL = com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w1280";

    private final ContentRepository repository;

    /**
     * Defines the possible UI states for loading the main content.
     */
    public enum UiState {
        LOADING, SUCCESS, ERROR
    }

    // LiveData for UI State
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    public final LiveData<UiState> uiState = _uiState;

    // LiveData for Movie data
    private final MutableLiveData<ContentRepository.MoviesContent> _moviesContent = new MutableLiveData<>();
    public final LiveData<ContentRepository.MoviesContent> moviesContent = _moviesContent;

    // LiveData for Slider items
    private final MutableLiveData<List<SliderItem>> _sliderItems = new MutableLiveData<>();
    public final LiveData<List<SliderItem>> sliderItems = _sliderItems;

    // LiveData for Genre items
    private final MutableLiveData<List<Genre>> _genres = new MutableLiveData<>();
    public final LiveData<List<Genre>> genres = _genres;

    /**
     * Upper bound on slides after shuffling.
     */
    private static final int MAX_SLIDER_ITEMS = 7;

    /**
     * Genres are set right away and the content load starts here, once for each view model
     * instance.
     */
    public MoviesViewModel(@NonNull Application application) {
        super(application);
        this.repository = new ContentRepository(application);

        loadCustomGenres();

        loadMoviesContent();
    }

    /**
     * Loads the predefined list of movie genres and sets them to the LiveData.
     */
    private void loadCustomGenres() {
        // LinkedHashMap keeps insertion order, so genres appear in exactly this order. Keys are
        // genre ids and values are string resources.
        LinkedHashMap<Integer, Integer> genreMap = new LinkedHashMap<>();
        genreMap.put(28, R.string.genre_action);
        genreMap.put(12, R.string.genre_adventure);
        genreMap.put(16, R.string.genre_animation);
        genreMap.put(35, R.string.genre_comedy);
        genreMap.put(80, R.string.genre_crime);
        genreMap.put(99, R.string.genre_documentary);
        genreMap.put(18, R.string.genre_drama);
        genreMap.put(10751, R.string.genre_family);
        genreMap.put(14, R.string.genre_fantasy);
        genreMap.put(27, R.string.genre_horror);
        genreMap.put(9648, R.string.genre_mystery);
        genreMap.put(10749, R.string.genre_romance);
        genreMap.put(878, R.string.genre_science_fiction);
        genreMap.put(53, R.string.genre_thriller);

        List<Genre> customGenreList = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : genreMap.entrySet()) {
            Genre genre = new Genre();
            genre.setId(entry.getKey());
            genre.setName(getApplication().getString(entry.getValue()));
            customGenreList.add(genre);
        }
        _genres.setValue(customGenreList);
    }

    /**
     * Processes the 'Now Playing' movies to create items for the slider.
     * @param content The fetched MoviesContent.
     */
    private void processSliderItems(ContentRepository.MoviesContent content) {
        List<SliderItem> sliderList = new ArrayList<>();
        if (content.nowPlaying != null) {
            for (Movie movie : content.nowPlaying) {
                // Movies with a null or empty backdrop path are skipped, so the slider can have
                // fewer items than nowPlaying.
                if (movie.getBackdropPath() != null && !movie.getBackdropPath().isEmpty()) {
                    sliderList.add(new SliderItem(
                            TMDB_IMAGE_BASE_URL + movie.getBackdropPath(),
                            movie.getTitle(),
                            String.valueOf(movie.getId()),
                            "movie"
                    ));
                }
            }
        }

        if (sliderList.isEmpty()) {
            // An empty list is still emitted, so the fragment hides the slider instead of leaving
            // the shimmer running.
            _sliderItems.setValue(new ArrayList<>());
            return;
        }

        Collections.shuffle(sliderList);
        int limit = Math.min(sliderList.size(), MAX_SLIDER_ITEMS);
        // Copies the subList, so the emitted list does not depend on sliderList. For example, 20
        // slides are shuffled and then the first 7 are kept.
        List<SliderItem> limitedList = new ArrayList<>(sliderList.subList(0, limit));
        _sliderItems.setValue(limitedList);
    }

    /**
     * This is the primary public method called by the Fragment to start the data-loading process.
     * It ensures that a new load only starts if one isn't already in progress.
     */
    public void loadMoviesContent() {
        // Stops duplicate loads, for example repeated retry taps, while one is in flight.
        if (_uiState.getValue() == UiState.LOADING) return;

        _uiState.setValue(UiState.LOADING);

        repository.fetchAllMoviesContent(new ContentRepository.LoadMoviesCallback() {
            @Override
            public void onDataLoaded(ContentRepository.MoviesContent content) {
                // Content and slider items are set before SUCCESS, so the rows already hold data
                // when the state switches.
                _moviesContent.setValue(content);
                processSliderItems(content);
                _uiState.setValue(UiState.SUCCESS);
            }

            @Override
            public void onDataLoadFailed(String error) {
                _uiState.setValue(UiState.ERROR);
            }
        });
    }
}
