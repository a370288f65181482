package com.norrotec.rplayer.features.season;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.SeasonDetails;

import java.util.Objects;

/**
 * Gộp tên và mô tả tập phim bản dịch vào dữ liệu tiếng Anh.
 */
class SeasonDetailsMergeCallback implements ContentRepository.DetailsCallback<SeasonDetails> {
    final SeasonsViewModel owner;
    /**
     * Mutated in place and then published. Each episode keeps its English value wherever the
     * translation has none.
     */
    private final SeasonDetails englishDetails;
    // The season these details are for: once another season is requested, they publish nothing.
    private final String seasonNumber;

    public SeasonDetailsMergeCallback(SeasonsViewModel owner, SeasonDetails englishDetails, String seasonNumber) {
        this.owner = owner;
        this.englishDetails = englishDetails;
        this.seasonNumber = seasonNumber;
    }

    @Override
    public void onDetailsLoaded(SeasonDetails otherDetails) {
        if (!Objects.equals(seasonNumber, owner.currentLoadedSeason)) return;


        // Gộp dữ liệu
        if (otherDetails != null && otherDetails.getEpisodes() != null) {
            // Episodes are matched by episode number, using only the first translated match.
            // englishDetails must contain a non-null episode list.
            for (Episode ep : englishDetails.getEpisodes()) {
                for (Episode other : otherDetails.getEpisodes()) {
                    // So sánh episodeNumber
                    if (ep.getEpisodeNumber() == other.getEpisodeNumber()) {
                        
                        // Gán Overview
                        if (other.getOverview() != null && !other.getOverview().isEmpty()) {
                            // A null or empty translated overview or name leaves the English text
                            // unchanged.
                            ep.setOverview(other.getOverview());
                        }
                        
                        // Gán tên tập
                        if (other.getName() != null && !other.getName().isEmpty()) {
                            ep.setName(other.getName());
                        }
                        break; 
                    }
                }
            }
        }

        // Published even when nothing merged, including when otherDetails or its episode list is
        // null.
        owner._seasonDetails.setValue(englishDetails);
        owner._uiState.setValue(SeasonsViewModel.UiState.SUCCESS);
    }

    @Override
    public void onDataNotAvailable(String error) {
        if (!Objects.equals(seasonNumber, owner.currentLoadedSeason)) return;
        // Nếu bản dịch lỗi, vẫn hiện dữ liệu tiếng Anh
        owner._seasonDetails.setValue(englishDetails);
        // A failed translation still ends in SUCCESS with the English data, and errorMessage is
        // left unchanged.
        owner._uiState.setValue(SeasonsViewModel.UiState.SUCCESS);
    }
}
