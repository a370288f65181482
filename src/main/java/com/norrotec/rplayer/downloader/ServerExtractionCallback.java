/*
 * Receives one server's extraction result and moves the download flow on. On success it keeps any
 * extractor subtitles, then either takes HDbox's listed qualities directly or reads WebView
 * cookies and hands the stream to fetchHlsQualities. On failure it advances the helper's server
 * index and retries. Once every server has failed, it shows the error page. Retries run on the
 * main thread, and each retry creates a new callback for the next server.
 */
package com.norrotec.rplayer.downloader;

import android.webkit.CookieManager;

import com.norrotec.rplayer.extractors.ExtractionCoordinator;
import com.norrotec.rplayer.extractors.HDboxExtractor;
import com.norrotec.rplayer.extractors.MediaExtractor;
import com.norrotec.rplayer.models.HlsQuality;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;

class ServerExtractionCallback implements MediaExtractor.Callback {

    final DownloadHelper helper;
    final String currentServerName;
    final String title;
    final String artworkUrl;
    final String tmdbId;
    final String imdbId;
    final String season;
    final String episode;
    final String duration;
    final String type;

    public ServerExtractionCallback(DownloadHelper helper, String serverName, String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration, String type) {
        this.helper = helper;
        this.currentServerName = serverName;
        this.title = title;
        this.artworkUrl = artworkUrl;
        this.tmdbId = tmdbId;
        this.imdbId = imdbId;
        this.season = season;
        this.episode = episode;
        this.duration = duration;
        this.type = type;
    }

    @Override
    public void onSuccess(String playlistUrl, String referer, String userAgent) {
        // The three-argument form delegates with null subtitles, which leaves any earlier
        // extractor subtitles in place.
        onSuccess(playlistUrl, referer, userAgent, null);
    }

    @Override
    public void onSuccess(String playlistUrl, String referer, String userAgent, List<SubtitleInfo> subtitles) {
        try {
            // A non-null list replaces the helper's extractor subtitles, which checkAndShowOptions
            // later merges ahead of the API subtitles.
            if (subtitles != null) {
                helper.extractorSubtitlesResult = subtitles;
            }

            // HDbox provides its stream qualities directly
            if ("HDbox".equals(currentServerName)) {
                java.util.List<HDboxExtractor.StreamQuality> availableQuals = HDboxExtractor.availableQualities;
                // HDbox with an empty quality list falls through to the ordinary playlist path
                // below.
                if (!availableQuals.isEmpty()) {
                    helper.fetchedQualities = new ArrayList<>();
                    for (HDboxExtractor.StreamQuality q : availableQuals) {
                        helper.fetchedQualities.add(new HlsQuality(q.resolution, 0, q.url));
                    }
                    // These values go to startDownloads, which downloads this playlist URL while
                    // the chosen HDbox quality is passed along with it.
                    helper.currentMasterUrl = playlistUrl;
                    helper.currentReferer = referer;
                    helper.currentUserAgent = userAgent;
                    helper.isHlsParseDone = true;
                    helper.checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
                    return;
                }
            }

            // Other extractors: pick up cookies and parse the HLS master playlist
            String cookie = null;

            try {
                // Tries the WebView cookie for the stream URL first, then the referer's. If the
                // lookup fails, the cookie stays null.
                cookie = CookieManager.getInstance().getCookie(playlistUrl);

                if (cookie == null && referer != null) {
                    cookie = CookieManager.getInstance().getCookie(referer);
                }
            } catch (Exception ignored) {
            }

            helper.fetchHlsQualities(title, playlistUrl, referer, userAgent, cookie, artworkUrl, tmdbId, imdbId, season, episode, duration);

        } catch (Exception e) {
            // Any exception becomes a failure, so the flow moves to the next server instead of
            // stalling on the loading page.
            onFailure("Internal App Error: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(String reason) {
        // Posted to the main thread because the retry may rebuild UI state or show the error page.
        helper.activity.runOnUiThread(() -> retryNextServer(title, tmdbId, imdbId, type, season, episode, artworkUrl, duration));
    }

    private void retryNextServer(String title, String tmdbId, String imdbId, String type, String season, String episode, String artworkUrl, String duration) {
        // The index is advanced before the bounds check. For example, with three servers, a
        // failure at index 2 makes it 3, which equals the size and leads to the error page.
        helper.currentExtractorIndex++;
        List<ExtractionCoordinator.ExtractorDefinition> extractors = helper.extractionCoordinator.getAvailableExtractors();
        if (helper.currentExtractorIndex < extractors.size()) {
            helper.attemptDownloadExtraction(title, tmdbId, imdbId, type, season, episode, artworkUrl, duration);
        } else {
            helper.showErrorState("All download servers are currently unavailable.");
        }
    }

}
