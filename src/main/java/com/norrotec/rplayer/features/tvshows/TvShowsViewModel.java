package com.norrotec.rplayer.features.tvshows;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.SliderItem;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View model for the TV shows screen. Each public ObservableData field is the same object as its
 * private MutableLiveData, so observers see every setValue.
 */
public class TvShowsViewModel extends AndroidViewModel {

    /**
     * Upper bound on slider entries after shuffling. Fewer are shown when fewer shows have a
     * backdrop.
     */
    private static final int MAX_SLIDER_ITEMS = 7;
    /**
     * Backdrop paths are appended directly with no separator, so each path must begin with a
     * slash.
     */
    private static String TMDB_IMAGE_BASE_URL = com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w1280";
    public static class NetworkItem {
        public final int id;
        public final String name;
        public final String logoUrl;
        public NetworkItem(int id, String name, String logoUrl) { this.id = id; this.name = name; this.logoUrl = logoUrl; }
    }

    public enum UiState { LOADING, SUCCESS, ERROR }

    private final ContentRepository repository;

    /**
     * Package-private so the repository callback in TvShowsLoadCallback can post results.
     */
    final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    final MutableLiveData<ContentRepository.TvShowsContent> _tvShowsContent = new MutableLiveData<>();
    private final MutableLiveData<List<SliderItem>> _sliderItems = new MutableLiveData<>();
    private final MutableLiveData<List<NetworkItem>> _networks = new MutableLiveData<>();

    public final LiveData<UiState> uiState = _uiState;
    public final LiveData<ContentRepository.TvShowsContent> tvShowsContent = _tvShowsContent;
    public final LiveData<List<SliderItem>> sliderItems = _sliderItems;
    public final LiveData<List<NetworkItem>> networks = _networks;

    /**
     * Networks are published before content loading starts, so the network list is set even if the
     * content load fails.
     */
    public TvShowsViewModel(Application application) {
        super(application);
        this.repository = new ContentRepository(application);
        loadCustomNetworks();
        loadTvShowsContent();
    }

    private static final String IMAGE_HOST = System.getProperty("rplayer.tmdb_image_url", "https://image.tmdb.org/t/p/");
    private static final String MEDIA_HOST = System.getProperty("rplayer.tmdb_media_url", "https://media.themoviedb.org/t/p/");
    private static final String CLIPART_HOST = System.getProperty("rplayer.clipart_url", "https://clipart-library.com/");

    private void loadCustomNetworks() {
        List<NetworkItem> networkList = new ArrayList<>();
        networkList.add(new NetworkItem(213, "Netflix", com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500/wwemzKWzjKYJFfCeiB57q3r4Bcm.png"));
        networkList.add(new NetworkItem(2739, "Disney+", MEDIA_HOST + "h60/1edZOYAfoyZyZ3rklNSiUpXX30Q.png"));
        networkList.add(new NetworkItem(174, "AMC", MEDIA_HOST + "h100_filter(negate,000,666)/pmvRmATOCaDykE6JrVoeYxlFHw3.png"));
        networkList.add(new NetworkItem(866, "tvN", MEDIA_HOST + "h60/4iJILrndsUAvriueBVHe8u0nVqo.png"));
        networkList.add(new NetworkItem(4330, "Paramount+", MEDIA_HOST + "h60/fi83B1oztoS47xxcemFdPMhIzK.png"));
        networkList.add(new NetworkItem(19, "FOX", MEDIA_HOST + "h100_filter(negate,000,666)/1DSpHrWyOORkL9N2QHX7Adt31mQ.png"));
        networkList.add(new NetworkItem(49, "HBO", MEDIA_HOST + "h100_filter(negate,000,666)/tuomPhY2UtuPTqqFnKMVHvSb724.png"));
        networkList.add(new NetworkItem(56, "Cartoon Network", MEDIA_HOST + "h60/c5OC6oVCg6QP4eqzW6XIq17CQjI.png"));
        networkList.add(new NetworkItem(2552, "Apple TV", CLIPART_HOST + "new_gallery/456504_apple-tv-logo-png.png"));
        _networks.setValue(networkList);
    }
    public void loadTvShowsContent() {
        if (_uiState.getValue() == UiState.LOADING) return;
        _uiState.setValue(UiState.LOADING);
        repository.fetchAllTvShowsContent(new TvShowsLoadCallback(this));
    }
    /**
     * Picks up to MAX_SLIDER_ITEMS random onTheAir shows that have a non-empty backdrop. For
     * example, 12 eligible shows give 7 items, and 3 give all 3.
     */
    final void processSliderItems(ContentRepository.TvShowsContent content) {
        List<SliderItem> sourceList = new ArrayList<>();
        if (content.onTheAir != null) {
            for (TvShow show : content.onTheAir) {
                // Shows without a backdrop are skipped, because each slider entry needs an image
                // URL.
                if (show.getBackdropPath() != null && !show.getBackdropPath().isEmpty()) {
                    sourceList.add(new SliderItem(
                            TMDB_IMAGE_BASE_URL + show.getBackdropPath(),
                            show.getName(),
                            String.valueOf(show.getId()),
                            "tv"
                    ));
                }
            }
        }
        // A null or backdrop-free onTheAir list publishes an empty list, replacing any earlier
        // slider value.
        if (sourceList.isEmpty()) {
            _sliderItems.setValue(new ArrayList<>());
            return;
        }
        // Shuffling before truncating makes each load show a different random subset.
        Collections.shuffle(sourceList);
        int limit = Math.min(sourceList.size(), MAX_SLIDER_ITEMS);
        // The subList is copied so the published list does not share storage with sourceList.
        ArrayList<SliderItem> finalSliderList = new ArrayList<>(sourceList.subList(0, limit));
        _sliderItems.setValue(finalSliderList);
    }

    /**
     * Repository callback that writes load results back into the view model.
     */
    static class TvShowsLoadCallback implements ContentRepository.LoadTvShowsCallback {
        final TvShowsViewModel viewModel;

        public TvShowsLoadCallback(TvShowsViewModel viewModel) {
            this.viewModel = viewModel;
        }

        @Override
        public void onDataLoaded(ContentRepository.TvShowsContent content) {
            // Content and slider are set before SUCCESS, so uiState observers find the data already in
            // place.
            viewModel._tvShowsContent.setValue(content);
            viewModel.processSliderItems(content);
            viewModel._uiState.setValue(TvShowsViewModel.UiState.SUCCESS);
        }

        @Override
        public void onDataLoadFailed(String message) {
            // Earlier content and slider values stay as they were; only the state changes.
            viewModel._uiState.setValue(TvShowsViewModel.UiState.ERROR);
        }
    }
}
