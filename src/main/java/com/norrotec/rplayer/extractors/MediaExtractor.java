package com.norrotec.rplayer.extractors;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.List;

/**
 * Unified interface for media extractors.
 * The 4-arg onSuccess carries subtitles.
 */
public interface MediaExtractor {

    interface Callback {
        /** Basic success — 3-arg (no subtitles) */
        void onSuccess(String streamUrl, String embedUrl, String userAgent);
        /** Enhanced success — 4-arg (with subtitles) */
        void onSuccess(String streamUrl, String embedUrl, String userAgent, List<SubtitleInfo> subtitles);
        void onFailure(String error);
    }

    /** lookupId is the TMDB id, or the title for extractors that search by title. */
    void extract(String lookupId, String mediaType, String season, String episode, String year, Callback callback);
    void destroy();
    String getName();
}
