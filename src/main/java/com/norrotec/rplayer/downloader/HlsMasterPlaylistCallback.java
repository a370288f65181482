/*
 * Handles the master-playlist response requested by fetchHlsQualities. It runs on OkHttp's
 * callback thread and fills the helper's quality and audio-track lists, falling back to a single
 * "Direct / Auto" entry when no variants are found. Both methods return early once isHlsParseDone
 * is set, so this callback and the 15-second timer cannot both deliver.
 */
package com.norrotec.rplayer.downloader;

import com.norrotec.rplayer.models.HlsQuality;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class HlsMasterPlaylistCallback implements Callback {

    final DownloadHelper helper;
    final String contentTitle;
    final String artworkUrl;
    final String tmdbId;
    final String imdbId;
    final String season;
    final String episode;
    final String duration;
    final String masterUrl;

    public HlsMasterPlaylistCallback(DownloadHelper helper, String contentTitle, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration, String masterUrl) {
        this.helper = helper;
        this.contentTitle = contentTitle;
        this.artworkUrl = artworkUrl;
        this.tmdbId = tmdbId;
        this.imdbId = imdbId;
        this.season = season;
        this.episode = episode;
        this.duration = duration;
        this.masterUrl = masterUrl;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        // The timer fallback may already have set the flag, in which case the failure is ignored.
        if (helper.isHlsParseDone) return;

        helper.handleHlsFallback(contentTitle, artworkUrl, tmdbId, imdbId, season, episode, duration, masterUrl);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (helper.isHlsParseDone) {
            // The response is closed so the connection is released even though its body is unused.
            response.close();
            return;
        }

        if (response.isSuccessful() && response.body() != null) {
            // The URL after any redirects is used as the base for resolving relative variant URIs.
            String finalUrl = response.request().url().toString();
            String playlistBody = response.body().string();
            // Only a body with variant tags is parsed. A media playlist leaves fetchedQualities as
            // it was.
            if (playlistBody.contains("#EXT-X-STREAM-INF")) {
                helper.fetchedQualities = helper.parseHlsMasterPlaylist(playlistBody, finalUrl);
                helper.fetchedAudioTracks = helper.parseHlsAudioTracks(playlistBody);
            }

            // With no variants found, the original masterUrl, not the redirected one, is offered
            // as the only quality.
            if (helper.fetchedQualities == null || helper.fetchedQualities.isEmpty()) {
                helper.fetchedQualities = new ArrayList<>();
                helper.fetchedQualities.add(new HlsQuality("Direct / Auto", 0, masterUrl));
            }

            helper.isHlsParseDone = true;
            helper.checkAndShowOptions(contentTitle, artworkUrl, tmdbId, imdbId, season, episode, duration);
        } else {
            response.close();
            helper.handleHlsFallback(contentTitle, artworkUrl, tmdbId, imdbId, season, episode, duration, masterUrl);

        }
    }
}
