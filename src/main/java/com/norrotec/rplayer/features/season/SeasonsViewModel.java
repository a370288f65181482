package com.norrotec.rplayer.features.season;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Objects;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.SeasonDetails;

/**
 * Loads one season's details for the season screen and exposes its state, data and error message
 * as read-only observables.
 */
public class SeasonsViewModel extends AndroidViewModel {

    public enum UiState { LOADING, SUCCESS, ERROR }

    private final ContentRepository repository;

    // UI State
    final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    /**
     * _uiState and _seasonDetails are package-visible so SeasonDetailsMergeCallback can publish
     * results. Outside the package they are only readable.
     */
    public final LiveData<UiState> uiState = _uiState;

    // Dữ liệu season
    final MutableLiveData<SeasonDetails> _seasonDetails = new MutableLiveData<>();
    public final LiveData<SeasonDetails> seasonDetails = _seasonDetails;

    // Lỗi
    private final MutableLiveData<String> _errorMessage = new MutableLiveData<>();
    public final LiveData<String> errorMessage = _errorMessage;

    // Biến dùng để tránh gọi lại API nếu đã tải season đó rồi
    String currentLoadedSeason = null;

    public SeasonsViewModel(@NonNull Application application) {
        super(application);
        this.repository = new ContentRepository(application);
    }

    /**
     * Chỉ tải lại dữ liệu khi season yêu cầu khác với season đang hiển thị
     * hoặc chưa có dữ liệu.
     */
    public void loadSeasonDetails(String tvShowId, String seasonNumber) {
        // Nếu dữ liệu đã tồn tại và đúng season đó -> Không gọi API nữa (Caching)
        if (_seasonDetails.getValue() != null && seasonNumber.equals(currentLoadedSeason)) {
            // Skips only when details are already present and belong to this season number. In
            // that case seasonNumber must be non-null.
            return; 
        }

        // Recorded before the request returns, not on success.
        currentLoadedSeason = seasonNumber;
        _uiState.setValue(UiState.LOADING);

        // Gọi API
        repository.fetchSeasonDetails(tvShowId, seasonNumber, new ContentRepository.DetailsCallback<SeasonDetails>() {
            @Override
            public void onDetailsLoaded(SeasonDetails details) {
                repository.fetchTranslatedSeasonDetails(tvShowId, seasonNumber, new SeasonDetailsMergeCallback(SeasonsViewModel.this, details, seasonNumber));
            }

            @Override
            public void onDataNotAvailable(String error) {
                // The message is set before ERROR so that observers reacting to the state change
                // can already read it. A season no longer requested publishes nothing.
                if (!Objects.equals(seasonNumber, currentLoadedSeason)) {
                    return;
                }
                currentLoadedSeason = null;
                _errorMessage.setValue(error);
                _uiState.setValue(UiState.ERROR);
            }
        });
    }
}
