/*
 * Loads one actor and exposes the page's UI state, the actor and sorted movie and TV credit lists
 * as read-only LiveData. loadActorDetails sets LOADING and asks ContentRepository for the actor.
 * On success it stores the actor, builds the master lists by filtering and de-duplicating credits,
 * sorts and publishes copies, then sets SUCCESS. A failure sets ERROR. A later setSortOrder
 * re-sorts the same master lists in place and publishes fresh copies. The starting order is
 * popularity, descending.
 */
package com.norrotec.rplayer.features.actor;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SortOrder;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActorViewModel extends AndroidViewModel {
    /**
     * LOADING is set before the request, SUCCESS only after the actor and both lists are
     * published, and ERROR when the repository reports no data.
     */
    public enum UiState { LOADING, SUCCESS, ERROR }

    private final ContentRepository repository;
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    public final LiveData<UiState> uiState = _uiState;

    private final MutableLiveData<Actor> _actor = new MutableLiveData<>();
    public final LiveData<Actor> actor = _actor;

    /**
     * The filtered credits live here; they are sorted in place on each change, and only copies of
     * them are published.
     */
    private List<Movie> masterMovieList = new ArrayList<>();
    private List<TvShow> masterTvList = new ArrayList<>();
    private final MutableLiveData<List<Movie>> _sortedMovieList = new MutableLiveData<>();
    public final LiveData<List<Movie>> sortedMovieList = _sortedMovieList;

    private final MutableLiveData<List<TvShow>> _sortedTvList = new MutableLiveData<>();
    public final LiveData<List<TvShow>> sortedTvList = _sortedTvList;

    /**
     * Both comparators read this field, so it decides the order used by every sort, including the
     * first one after loading.
     */
    private SortOrder currentSortOrder = SortOrder.POPULARITY_DESC;

    @SuppressLint("StaticFieldLeak")
    public ActorViewModel(@NonNull Application application) {
        super(application);
        this.repository = new ContentRepository(application);
    }

    public void loadActorDetails(String actorId) {
        // Once an actor is stored, later calls, such as from a recreated activity, return at once.
        // After an ERROR the actor is still null, so calling again retries the fetch.
        if (_actor.getValue() != null) {
            return;
        }
        _uiState.setValue(UiState.LOADING);
        repository.fetchActorDetails(actorId, new ContentRepository.DetailsCallback<Actor>() {
            @Override
            public void onDetailsLoaded(Actor actor) {
                // The actor is published before the lists, and SUCCESS comes last, so the content
                // is revealed only after the header and lists have been sent.
                _actor.setValue(actor);
                processAndSortLists(actor);
                _uiState.setValue(UiState.SUCCESS);
            }
            @Override
            public void onDataNotAvailable(String message) {
                // The message is dropped; observers see only the ERROR state.
                _uiState.setValue(UiState.ERROR);
            }
        });
    }

    public void setSortOrder(SortOrder sortOrder) {
        // The same order causes neither a re-sort nor a republish.
        if (sortOrder != currentSortOrder) {
            currentSortOrder = sortOrder;
            sortAndPublishLists();
        }
    }

    private List<Movie> filterValidMovies(Actor actorData) {
        List<Movie> valid = new ArrayList<>();
        // A null actor, credits object or cast list gives an empty list, which the pager shows as
        // its empty state.
        if (actorData == null || actorData.getMovieCredits() == null || actorData.getMovieCredits().cast == null) {
            return valid;
        }
        Set<Integer> seenIds = new HashSet<>();
        for (Movie movie : actorData.getMovieCredits().cast) {
            // Entries missing a poster or a title are dropped. seenIds.add returns false for an id
            // already seen, so for ids 5, 7, 5 only the first 5 and the 7 are kept.
            if (movie != null && movie.getPosterPath() != null && movie.getTitle() != null && seenIds.add(movie.getId())) {
                valid.add(movie);
            }
        }
        return valid;
    }

    private List<TvShow> filterValidTvShows(Actor actorData) {
        List<TvShow> valid = new ArrayList<>();
        if (actorData == null || actorData.getTvCredits() == null || actorData.getTvCredits().cast == null) {
            return valid;
        }
        Set<Integer> seenIds = new HashSet<>();
        for (TvShow tvShow : actorData.getTvCredits().cast) {
            // Same rules as for movies, with the show's name standing in for the title.
            if (tvShow != null && tvShow.getPosterPath() != null && tvShow.getName() != null && seenIds.add(tvShow.getId())) {
                valid.add(tvShow);
            }
        }
        return valid;
    }

    private void processAndSortLists(Actor actorData) {
        // Both master lists are replaced wholesale, so no credits from an earlier actor remain.
        masterMovieList = filterValidMovies(actorData);
        masterTvList = filterValidTvShows(actorData);
        sortAndPublishLists();
    }

    private void sortAndPublishLists() {
        sortMovieList(masterMovieList);
        sortTvList(masterTvList);
        // Publishing copies means later in-place sorts of the master lists never reorder a list an
        // observer or adapter already holds.
        _sortedMovieList.setValue(new ArrayList<>(masterMovieList));
        _sortedTvList.setValue(new ArrayList<>(masterTvList));
    }

    private void sortMovieList(List<Movie> list) {
        // Collections.sort is stable, so credits with equal keys keep their filtered order.
        Collections.sort(list, this::movieComparison);
    }

    private void sortTvList(List<TvShow> list) {
        Collections.sort(list, this::tvShowComparison);
    }

    /**
     * Release date: a null or empty date always sorts last, in both directions. Dates are compared
     * as strings, which is chronological for fixed-width forms, e.g. "2019-05-01" before
     * "2020-01-15" when ascending. VOTE_AVERAGE_DESC and POPULARITY_DESC put higher first, e.g. 8.1
     * before 7.4.
     */
    private int movieComparison(Movie movie, Movie movie2) {
        switch (currentSortOrder) {
            case RELEASE_DATE_ASC:
            case RELEASE_DATE_DESC:
                String date1 = movie.getReleaseDate() != null ? movie.getReleaseDate() : "";
                String date2 = movie2.getReleaseDate() != null ? movie2.getReleaseDate() : "";
                if (date1.isEmpty() && date2.isEmpty()) return 0;
                if (date1.isEmpty()) return 1;
                if (date2.isEmpty()) return -1;
                return currentSortOrder == SortOrder.RELEASE_DATE_DESC ? date2.compareTo(date1) : date1.compareTo(date2);
            case VOTE_AVERAGE_DESC:
                // The arguments are swapped to sort in descending order.
                return Double.compare(movie2.getVoteAverage(), movie.getVoteAverage());
            case POPULARITY_DESC:
            // Any other SortOrder value falls through to popularity, descending.
            default:
                return Double.compare(movie2.getPopularity(), movie.getPopularity());
        }
    }

    public SortOrder getCurrentSortOrder() {

        // Read by the activity to preselect the current option in the sort sheet.
        return currentSortOrder;
    }

    /**
     * Follows the same rules as movieComparison, using first air date, vote average and
     * popularity: an empty date sorts last in both directions, and the other keys put higher
     * values first.
     */
    private int tvShowComparison(TvShow tv, TvShow tv2) {
        switch (currentSortOrder) {
            case RELEASE_DATE_ASC:
            case RELEASE_DATE_DESC:
                String date1 = tv.getFirstAirDate() != null ? tv.getFirstAirDate() : "";
                String date2 = tv2.getFirstAirDate() != null ? tv2.getFirstAirDate() : "";
                if (date1.isEmpty() && date2.isEmpty()) return 0;
                if (date1.isEmpty()) return 1;
                if (date2.isEmpty()) return -1;
                return currentSortOrder == SortOrder.RELEASE_DATE_DESC ? date2.compareTo(date1) : date1.compareTo(date2);
            case VOTE_AVERAGE_DESC:
                return Double.compare(tv2.getVoteAverage(), tv.getVoteAverage());
            case POPULARITY_DESC:
            default:
                return Double.compare(tv2.getPopularity(), tv.getPopularity());
        }
    }
}
