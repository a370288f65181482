/*
 * Holds the search screen's state. A query runs three searches at once: paged movies and paged TV
 * shows from ContentRepository, plus a name match over PlaylistManager channels. Each result list,
 * the search history and a UI state are published as LiveData. Every search resets paging,
 * increments searchGeneration and empties the lists, and a page callback applies its data only
 * while both query and generation still match. A shared counter lets the last of the three tasks
 * choose between results and the empty state, and later pages come from loadMoreMovies and
 * loadMoreTvShows.
 */
package com.norrotec.rplayer.features.search;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.helpers.DataFilterUtils;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchViewModel extends AndroidViewModel {

    /**
     * Empty while history is shown; applyFiltersAndSearch re-runs a search only when this holds
     * text.
     */
    String currentQuery = "";
    private SearchFilters currentFilters = new SearchFilters();

    /**
     * Next page to request, plus the last page the server reported. A list stops loading once its
     * page exceeds the total; for example, with 3 total pages, the call after page 3 sees 4 > 3
     * and returns early.
     */
    private int moviePage = 1;
    int tvPage = 1;
    private int totalMoviePages = 1;
    int totalTvPages = 1;
    private boolean isMovieLoading = false;
    boolean isTvLoading = false;
    /**
     * Incremented by every search so that page callbacks can tell whether they belong to the
     * current search.
     */
    int searchGeneration = 0;

    /**
     * Clearing the loading flags matters here. Without it, a page load still running for the
     * previous query would make the new search's first load return early.
     */
    private void resetPagination() {
        this.moviePage = 1;
        this.tvPage = 1;
        this.totalMoviePages = 1;
        this.totalTvPages = 1;
        this.isMovieLoading = false;
        this.isTvLoading = false;
    }

    private final ContentRepository contentRepository;
    private final SearchHistoryRepository historyRepository;

    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>(UiState.IDLE);
    private final MutableLiveData<List<Movie>> _movieResults = new MutableLiveData<>();
    final MutableLiveData<List<TvShow>> _tvResults = new MutableLiveData<>();
    private final MutableLiveData<List<String>> _searchHistory = new MutableLiveData<>();
    final MutableLiveData _tvChannelResults = new MutableLiveData();

    public SearchViewModel(@NonNull Application application) {
        super(application);
        contentRepository = new ContentRepository(application);
        historyRepository = new SearchHistoryRepository();
    }

    /**
     * Uses setValue, so it must run on the main thread; any non-empty list among the three gives
     * SHOWING_RESULTS.
     */
    private void checkIfResultsAreEmpty() {
        List<Movie> movies = _movieResults.getValue();
        List<TvShow> tvShows = _tvResults.getValue();
        List<?> channels = (List<?>) _tvChannelResults.getValue();
        if ((movies == null || movies.isEmpty()) && (tvShows == null || tvShows.isEmpty())
                && (channels == null || channels.isEmpty())) {
            _uiState.setValue(UiState.NO_RESULTS);
        } else {
            _uiState.setValue(UiState.SHOWING_RESULTS);
        }
    }

    final void executeChannelSearch(String query) {
        List<Channel> matches = new ArrayList<>();
        // Both sides are lowercased with Locale.ROOT, so matching is a case-insensitive substring
        // test that does not depend on the device language; channels with no name never match.
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        for (Channel channel : PlaylistManager.getInstance().getAllChannels()) {
            if (channel.getName() != null && channel.getName().toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                matches.add(channel);
            }
        }
        _tvChannelResults.setValue(matches);
    }

    <T> List<T> filterValidContent(List<T> items) {
        return (List<T>) DataFilterUtils.filterContentList(items);
    }

    // Called as each parallel search finishes; the last one checks for empty results.
    private void onSearchTaskFinished(AtomicInteger pendingTasks) {
        // Only the task that takes the count from 1 to 0 sees zero, so the check runs once per
        // search. Callbacks of an older search decrement their own counter and never touch a newer
        // one.
        if (pendingTasks.decrementAndGet() == 0) {
            checkIfResultsAreEmpty();
        }
    }

    private void searchLiveTvChannels(String query, Runnable onComplete) {
        PlaylistManager.getInstance().loadData(getApplication(), new ChannelLoadCallback(this, query, onComplete));
    }

    public LiveData<UiState> getUiState() { return _uiState; }
    public LiveData<List<Movie>> getMovieResults() { return _movieResults; }
    public LiveData<List<TvShow>> getTvResults() { return _tvResults; }
    public LiveData<List<String>> getSearchHistory() { return _searchHistory; }
    public LiveData getTvChannelResults() { return _tvChannelResults; }

    public void search(String query) {
        String trimmed = query != null ? query.trim() : "";
        if (trimmed.isEmpty()) {
            // A null or blank query shows the history instead of searching and leaves the current
            // result lists untouched.
            showHistory();
            return;
        }
        currentQuery = trimmed;
        historyRepository.saveSearchQuery(getApplication(), trimmed);
        resetPagination();
        searchGeneration++;
        _movieResults.setValue(new ArrayList<>());
        _tvResults.setValue(new ArrayList<>());
        _tvChannelResults.setValue(new ArrayList<>());
        _uiState.setValue(UiState.LOADING);

        // Movies, TV shows and channels are searched at once; the last to finish decides
        // between results and the empty state.
        AtomicInteger pendingTasks = new AtomicInteger(3);
        Runnable onComplete = () -> onSearchTaskFinished(pendingTasks);
        loadMoreMovies(onComplete);
        loadMoreTvShows(onComplete);
        searchLiveTvChannels(trimmed, onComplete);
    }

    public void showHistory() {
        currentQuery = "";
        List<String> historyList = historyRepository.getSearchHistory(getApplication());
        _searchHistory.setValue(historyList);
        _uiState.setValue(UiState.SHOWING_HISTORY);
    }

    public void applyFiltersAndSearch(SearchFilters filters) {
        this.currentFilters = filters;
        if (currentQuery != null && !currentQuery.trim().isEmpty()) {
            String lastQuery = currentQuery;
            // The stored query is cleared and then passed back through search, which sets it again
            // and reloads page 1 with the new filters.
            currentQuery = "";
            search(lastQuery);
        }
    }

    public void loadMoreMovies(Runnable onComplete) {
        // The early return still runs onComplete, so a search whose movie list is already loading
        // or exhausted still counts that task as finished.
        if (isMovieLoading || moviePage > totalMoviePages) { if (onComplete != null) onComplete.run(); return; }
        isMovieLoading = true;
        // The query and search generation are captured so a late result or failure for an earlier
        // search cannot clear the loading flag of a newer request.
        final String queryForThisCall = currentQuery;
        final int generationForThisCall = searchGeneration;
        contentRepository.searchMovies(currentQuery, moviePage, currentFilters, new ContentRepository.DetailsCallback<PaginatedResponse<Movie>>() {
            @Override public void onDetailsLoaded(PaginatedResponse<Movie> paginatedResponse) {
                if (Objects.equals(queryForThisCall, currentQuery) && generationForThisCall == searchGeneration) {
                    List<Movie> movies = _movieResults.getValue() != null ? new ArrayList<>(_movieResults.getValue()) : new ArrayList<>();
                    // The page's items pass through filterValidContent and are appended to a copy
                    // of the current list, and that new list replaces the LiveData value.
                    movies.addAll(filterValidContent(paginatedResponse.getResults()));
                    _movieResults.setValue(movies);
                    totalMoviePages = paginatedResponse.getTotalPages();
                    moviePage++;
                    isMovieLoading = false;
                }
                // Runs whether or not the page was applied, so the counter of the search that
                // started this call is decremented even for a stale response.
                if (onComplete != null) onComplete.run();
            }
            @Override public void onDataNotAvailable(String error) {
                if (Objects.equals(queryForThisCall, currentQuery) && generationForThisCall == searchGeneration) { isMovieLoading = false; }
                if (onComplete != null) onComplete.run();
            }
        });
    }

    public void loadMoreTvShows(Runnable onComplete) {
        if (isTvLoading || tvPage > totalTvPages) { if (onComplete != null) onComplete.run(); return; }
        isTvLoading = true;
        contentRepository.searchTvShows(currentQuery, tvPage, currentFilters, new TvShowsPageCallback(this, currentQuery, onComplete));
    }

    public SearchFilters getCurrentFilters() { return currentFilters; }

    public void deleteSearchHistoryItem(String itemToDelete) {
        historyRepository.deleteSearchHistoryItem(getApplication(), itemToDelete);
        _searchHistory.setValue(historyRepository.getSearchHistory(getApplication()));
    }

    public void clearSearchHistory() {
        historyRepository.clearSearchHistory(getApplication());
        _searchHistory.setValue(new ArrayList<>());
    }

    public enum UiState {
        IDLE, LOADING, SHOWING_RESULTS, NO_RESULTS, SHOWING_HISTORY
    }
}
