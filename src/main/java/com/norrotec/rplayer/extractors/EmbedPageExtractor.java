/*
 * On each extract call the TMDB id is checked and the embed address is built from the subclass's
 * baseUrl. A job on a private single-thread executor then downloads that page and scans the text
 * with two regular expressions. The first stream address and every subtitle address are posted to
 * the callback on the main thread, together with the embed address as referer and the fixed user
 * agent. Errors reach onFailure the same way.
 */
package com.norrotec.rplayer.extractors;

import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Common base of the extractors that look a title up by its TMDB id on an embed page and take the
 * first HLS or MP4 address the page holds. The arguments of extract are (tmdbId, type, season,
 * episode, year), as ExtractionCoordinator forwards them.
 */
abstract class EmbedPageExtractor implements MediaExtractor {

    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.162 Mobile Safari/537.36";

    /**
     * Each slash may be preceded by a backslash, so JSON-escaped addresses written with \/ also
     * match. The lazy part stops at the first .m3u8 or .mp4, and the rest runs to the next quote,
     * space or angle bracket, keeping any query string.
     */
    private static final Pattern STREAM_PATTERN = Pattern.compile("https?:(?:\\\\?/){2}[^\"'\\s<>]+?\\.(?:m3u8|mp4)[^\"'\\s<>]*");
    /**
     * The lookahead ends the match right after .vtt or .srt, so a query string such as ?lang=en is
     * left out of the address.
     */
    private static final Pattern SUBTITLE_PATTERN = Pattern.compile("https?:(?:\\\\?/){2}[^\"'\\s<>]+?\\.(?:vtt|srt)(?=[\"'\\s<>?])");

    private final OkHttpClient client;
    private final ExecutorService executor;
    private final Handler mainHandler;

    EmbedPageExtractor() {
        this.client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** The site's embed address, without a trailing slash. */
    abstract String baseUrl();

    /** Every site names a title as {base}/movie/{id} or {base}/tv/{id}/{season}/{episode}. */
    String buildEmbedUrl(String tmdbId, String type, String season, String episode) {
        if (isTv(type)) {
            // A missing season or episode becomes 1: type "tv" with season null and episode "3"
            // gives {base}/tv/{id}/1/3.
            return baseUrl() + "/tv/" + tmdbId + "/" + orOne(season) + "/" + orOne(episode);
        }
        return baseUrl() + "/movie/" + tmdbId;
    }

    @Override
    public void extract(String tmdbId, String type, String season, String episode, String year, Callback callback) {
        // This failure is reported straight away on the caller's thread, not posted to the main
        // thread.
        if (tmdbId == null || tmdbId.isEmpty() || tmdbId.equals("null")) {
            callback.onFailure(getName() + ": no TMDB id");
            return;
        }
        String embedUrl = buildEmbedUrl(tmdbId, type, season, episode);
        executor.execute(() -> {
            Request request = new Request.Builder()
                .url(embedUrl)
                .header("User-Agent", USER_AGENT)
                .header("Referer", embedUrl)
                .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new Exception("HTTP " + response.code());
                }
                String page = response.body().string();
                Matcher streamMatcher = STREAM_PATTERN.matcher(page);
                // Only the first match counts, so the page's order decides which stream is used.
                if (!streamMatcher.find()) {
                    throw new Exception("No stream found");
                }
                String streamUrl = streamMatcher.group().replace("\\/", "/");
                List<SubtitleInfo> subtitles = new ArrayList<>();
                Matcher subMatcher = SUBTITLE_PATTERN.matcher(page);
                while (subMatcher.find()) {
                    String subUrl = subMatcher.group().replace("\\/", "/");
                    subtitles.add(new SubtitleInfo("und", "Unknown", subUrl, getName()));
                }
                mainHandler.post(() -> callback.onSuccess(streamUrl, embedUrl, USER_AGENT, subtitles));
            } catch (Exception e) {
                // Covers HTTP errors, a page with no stream and network exceptions; a null message
                // shows as "null".
                mainHandler.post(() -> callback.onFailure(getName() + " Error: " + e.getMessage()));
            }
        });
    }

    static boolean isTv(String type) {
        return "tv".equalsIgnoreCase(type);
    }

    static String orOne(String value) {
        return (value == null || value.isEmpty() || value.equals("null")) ? "1" : value;
    }

    @Override
    public void destroy() {
        if (!executor.isShutdown()) {
            // After shutdownNow this instance's executor rejects new jobs, so a later extract with
            // a valid id throws RejectedExecutionException from execute.
            executor.shutdownNow();
        }
    }
}
