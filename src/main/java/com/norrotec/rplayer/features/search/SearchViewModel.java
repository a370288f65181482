package com.norrotec.rplayer.features.search;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import noxid.fox.sckit.VMPPBridge;

/**
 * Holds the current query, the filters and separate paging state for movies and TV, and publishes
 * the results as observable data.
 */
public class SearchViewModel extends AndroidViewModel {

    /**
     * An empty query means no active search, and applyFiltersAndSearch then only stores the
     * filters.
     */
    String currentQuery = "";
    private SearchFilters currentFilters = new SearchFilters();

    /**
     * Pages start at 1. Loading stops once the page number passes the total, and a total of 1
     * always lets the first page through.
     */
    private int moviePage = 1;
    private int tvPage = 1;
    private int totalMoviePages = 1;
    private int totalTvPages = 1;
    /**
     * Each type has its own flag, so only one page request per type runs at a time. isTvLoading is
     * package-visible so TvShowsPageCallback can clear it.
     */
    private boolean isMovieLoading = false;
    boolean isTvLoading = false;

    /**
     * Puts paging back to page 1 of 1 with nothing loading.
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
    private final MutableLiveData<List<TvShow>> _tvResults = new MutableLiveData<>();
    private final MutableLiveData<List<String>> _searchHistory = new MutableLiveData<>();
    private final MutableLiveData _tvChannelResults = new MutableLiveData();

    public SearchViewModel(@NonNull Application application) {
        super(application);
        contentRepository = new ContentRepository(application);
        historyRepository = new SearchHistoryRepository();
    }

    private void checkIfResultsAreEmpty() {
        VMPPBridge.invoke(8124, new Object[]{this});
    }

    final void executeChannelSearch(String query) {
        VMPPBridge.invoke(8125, new Object[]{this, query});
    }

    private <T> List<T> filterValidContent(List<T> items) {
        return (List<T>) VMPPBridge.invoke(8126, new Object[]{this, items});
    }

    // Called as each parallel search finishes; the last one checks for empty results.
    private void onSearchTaskFinished(AtomicInteger pendingTasks) {
        if (pendingTasks.decrementAndGet() == 0) {
            checkIfResultsAreEmpty();
        }
    }

    private void searchLiveTvChannels(String query, Runnable onComplete) {
        VMPPBridge.invoke(8127, new Object[]{this, query, onComplete});
    }

    public LiveData<UiState> getUiState() { return _uiState; }
    public LiveData<List<Movie>> getMovieResults() { return _movieResults; }
    public LiveData<List<TvShow>> getTvResults() { return _tvResults; }
    public LiveData<List<String>> getSearchHistory() { return _searchHistory; }
    public LiveData getTvChannelResults() { return _tvChannelResults; }

    public void search(String query) {
        VMPPBridge.invoke(8136, new Object[]{this, query});
    }

    /**
     * Clearing the query stops a later filter change from re-running an old search.
     */
    public void showHistory() {
        currentQuery = "";
        List<String> historyList = historyRepository.getSearchHistory(getApplication());
        _searchHistory.setValue(historyList);
        _uiState.setValue(UiState.SHOWING_HISTORY);
    }

    public void applyFiltersAndSearch(SearchFilters filters) {
        this.currentFilters = filters;
        // A null or blank query only stores the filters, and the next search uses them.
        if (currentQuery != null && !currentQuery.trim().isEmpty()) {
            String lastQuery = currentQuery;
            currentQuery = "";
            search(lastQuery);
        }
    }

    public void loadMoreMovies(Runnable onComplete) {
        // A busy or exhausted request still runs onComplete, so the caller is not left waiting.
        // onComplete may be null.
        if (isMovieLoading || moviePage > totalMoviePages) { if (onComplete != null) onComplete.run(); return; }
        isMovieLoading = true;
        // The query is captured so a late failure for an earlier query cannot clear the loading
        // flag of a newer request.
        final String queryForThisCall = currentQuery;
        contentRepository.searchMovies(currentQuery, moviePage, currentFilters, new ContentRepository.DetailsCallback<PaginatedResponse<Movie>>() {
            @Override public void onDetailsLoaded(PaginatedResponse<Movie> paginatedResponse) {
                VMPPBridge.invoke(8149, new Object[]{this, paginatedResponse});
            }
            @Override public void onDataNotAvailable(String error) {
                // onComplete runs even when the failure belongs to an earlier query.
                if (Objects.equals(queryForThisCall, currentQuery)) { isMovieLoading = false; }
                if (onComplete != null) onComplete.run();
            }
        });
    }

    public void loadMoreTvShows(Runnable onComplete) {
        VMPPBridge.invoke(8090, new Object[]{this, onComplete});
    }

    public SearchFilters getCurrentFilters() { return currentFilters; }

    public void deleteSearchHistoryItem(String itemToDelete) {
        VMPPBridge.invoke(8134, new Object[]{this, itemToDelete});
    }

    public void clearSearchHistory() {
        VMPPBridge.invoke(8132, new Object[]{this});
    }

    public enum UiState {
        IDLE, LOADING, SHOWING_RESULTS, NO_RESULTS, SHOWING_HISTORY
    }
}
