/*
 * Ends the subtitle API step of the download options flow. Whichever way the fetch ends, it sets
 * isApiSubtitlesDone, clears isSubtitleFetchRunning and calls checkAndShowOptions with the title
 * details kept from construction.
 */
package com.norrotec.rplayer.downloader;

import com.norrotec.rplayer.extractors.SubtitleFetcher;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.List;

/**
 * Subtitle API result. Success and failure both mark the step done, so a failed fetch never blocks
 * the options.
 */
class SubtitleFetchCallback implements SubtitleFetcher.SubtitleCallback {

    final DownloadHelper helper;
    final String title;
    final String artworkUrl;
    final String tmdbId;
    final String imdbId;
    final String season;
    final String episode;
    final String duration;

    public SubtitleFetchCallback(DownloadHelper helper, String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        this.helper = helper;
        this.title = title;
        this.artworkUrl = artworkUrl;
        this.tmdbId = tmdbId;
        this.imdbId = imdbId;
        this.season = season;
        this.episode = episode;
        this.duration = duration;
    }

    @Override
    public void onSubtitlesLoaded(List<SubtitleInfo> subtitles) {
        // A null list adds nothing, yet the step still counts as done.
        if (subtitles != null) {
            // Appends rather than replaces. The list is cleared only by resetState.
            helper.apiSubtitlesResult.addAll(subtitles);
        }
        // Both flags are set before checkAndShowOptions runs, so that check sees this step as
        // finished.
        helper.isApiSubtitlesDone = true;
        helper.isSubtitleFetchRunning = false;
        helper.checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

    @Override
    public void onSubtitlesFailed(Exception e) {
        // The exception is dropped, and the options go on with whatever subtitles
        // apiSubtitlesResult already holds.
        helper.isApiSubtitlesDone = true;
        helper.isSubtitleFetchRunning = false;
        helper.checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

}
