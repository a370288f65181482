/*
 * Each fetchSubtitles call queues one job on a private single-thread executor, so jobs run one at
 * a time in call order. The job asks OpenSubtitles, then SubDL, then Wyzie, skipping any source
 * that is switched off or lacks a key or id. It appends each answer to one list while counting the
 * sources tried and failed. Each source helper builds its own URL, reads JSON through the shared
 * get method and names languages with displayName.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks subtitles up on the subtitle sources switched on in the settings (OpenSubtitles, SubDL,
 * Wyzie) and hands the merged list to the callback on the worker thread. A source that fails is
 * skipped; the callback fails only when every enabled source failed.
 */
public class SubtitleFetcher {

    public interface SubtitleCallback {
        void onSubtitlesLoaded(List<SubtitleInfo> subtitles);
        void onSubtitlesFailed(Exception e);
    }

    private static final String USER_AGENT = "TemporaryUserAgent";
    /**
     * Read from system properties when the instance is built, with the built-in endpoint as
     * default.
     */
    private final String OPENSUBTITLES_API = System.getProperty("rplayer.opensubtitles_url", "https://rest.opensubtitles.org/search");
    private final String SUBDL_API = System.getProperty("rplayer.subdl_url", "https://api.subdl.com/api/v1/subtitles");
    private final String SUBDL_DOWNLOAD_BASE = System.getProperty("rplayer.subdl_download_url", "https://dl.subdl.com");
    private final String WYZIE_API = System.getProperty("rplayer.wyzie_url", "https://sub.wyzie.ru/search");

    private final SharedPreferences prefs;
    private final OkHttpClient client;
    private final ExecutorService executor;

    public SubtitleFetcher(Context context, File cacheDir) {
        this.prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // Responses are cached on disk up to 5 * 1024 * 1024 = 5,242,880 bytes under
        // cacheDir/subtitle_api_cache.
        this.client = new OkHttpClient.Builder()
            .cache(new Cache(new File(cacheDir, "subtitle_api_cache"), 5L * 1024 * 1024))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void fetchSubtitles(String tmdbId, String imdbId, String type, String season, String episode, SubtitleCallback callback) {
        executor.execute(() -> {
            List<SubtitleInfo> result = new ArrayList<>();
            Exception lastError = null;
            int tried = 0;
            int failed = 0;
            boolean isTv = "tv".equalsIgnoreCase(type);
            // OpenSubtitles is on by default and needs only an IMDb id; SubDL and Wyzie are off by
            // default and need a non-empty key plus either id.
            if (prefs.getBoolean("enable_opensubtitles", true) && isSet(imdbId)) {
                tried++;
                try {
                    result.addAll(fetchOpenSubtitles(imdbId, isTv, season, episode));
                } catch (Exception e) {
                    lastError = e;
                    failed++;
                }
            }
            String subdlKey = prefs.getString("subdl_api_key", "");
            if (prefs.getBoolean("enable_subdl", false) && !subdlKey.isEmpty() && (isSet(imdbId) || isSet(tmdbId))) {
                tried++;
                try {
                    result.addAll(fetchSubdl(subdlKey, tmdbId, imdbId, isTv, season, episode));
                } catch (Exception e) {
                    lastError = e;
                    failed++;
                }
            }
            String wyzieKey = prefs.getString("wyzie_api_key", "");
            if (prefs.getBoolean("enable_wyzie", false) && !wyzieKey.isEmpty() && (isSet(imdbId) || isSet(tmdbId))) {
                tried++;
                try {
                    result.addAll(fetchWyzie(wyzieKey, isSet(imdbId) ? imdbId : tmdbId, isTv, season, episode));
                } catch (Exception e) {
                    lastError = e;
                    failed++;
                }
            }
            // Fails only if every tried source threw. With two sources tried and one failing,
            // failed 1 differs from tried 2, so the empty or partial list is delivered. With no
            // source enabled, tried and failed are both 0 and lastError is null, so an empty list
            // is delivered.
            if (result.isEmpty() && lastError != null && failed == tried) {
                callback.onSubtitlesFailed(lastError);
            } else {
                callback.onSubtitlesLoaded(result);
            }
        });
    }

    private List<SubtitleInfo> fetchOpenSubtitles(String imdbId, boolean isTv, String season, String episode) throws Exception {
        StringBuilder url = new StringBuilder(OPENSUBTITLES_API);
        // Episode search needs both season and episode, otherwise the title-level path is used.
        // "tt" is removed in both cases, so "tt0123" becomes "0123".
        if (isTv && isSet(season) && isSet(episode)) {
            url.append("/episode-").append(episode).append("/imdbid-").append(imdbId.replace("tt", "")).append("/season-").append(season);
        } else {
            url.append("/imdbid-").append(imdbId.replace("tt", ""));
        }
        // A reply that is not a JSON array throws JSONException, which the caller counts as this
        // source failing.
        JSONArray items = new JSONArray(get(url.toString(), USER_AGENT));
        List<SubtitleInfo> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String subUrl = item.optString("SubDownloadLink", "");
            if (subUrl.isEmpty()) continue;
            // ISO639 is preferred, and SubLanguageID is the fallback code.
            String lang = item.optString("ISO639", item.optString("SubLanguageID", ""));
            SubtitleInfo info = new SubtitleInfo(lang, displayName(lang, item.optString("LanguageName", "Unknown")), subUrl, "OpenSubtitles");
            String encoding = item.optString("SubEncoding", "");
            if (!encoding.isEmpty()) info.encoding = encoding;
            list.add(info);
        }
        return list;
    }

    private List<SubtitleInfo> fetchSubdl(String apiKey, String tmdbId, String imdbId, boolean isTv, String season, String episode) throws Exception {
        // addQueryParameter encodes the values; a malformed configured endpoint makes HttpUrl.get
        // throw, which counts as a failure.
        HttpUrl.Builder url = HttpUrl.get(SUBDL_API).newBuilder()
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("type", isTv ? "tv" : "movie")
            .addQueryParameter("subs_per_page", "30");
        // The IMDb id wins; the TMDB id is sent only when no IMDb id is set, and the caller's
        // check guarantees it is then present.
        if (isSet(imdbId)) {
            url.addQueryParameter("imdb_id", imdbId);
        } else {
            url.addQueryParameter("tmdb_id", tmdbId);
        }
        if (isTv && isSet(season)) url.addQueryParameter("season_number", season);
        if (isTv && isSet(episode)) url.addQueryParameter("episode_number", episode);
        JSONObject root = new JSONObject(get(url.build().toString(), null));
        // A missing status counts as success; only an explicit false becomes an exception carrying
        // the API's error text.
        if (!root.optBoolean("status", true)) {
            throw new Exception("SubDL: " + root.optString("error", "request refused"));
        }
        JSONArray items = root.optJSONArray("subtitles");
        List<SubtitleInfo> list = new ArrayList<>();
        // A reply with no subtitles array yields an empty list, which counts as success, not
        // failure.
        if (items == null) return list;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String subUrl = item.optString("url", "");
            if (subUrl.isEmpty()) continue;
            // Relative paths are joined to the download base, so "/abc.zip" becomes
            // SUBDL_DOWNLOAD_BASE + "/abc.zip".
            if (subUrl.startsWith("/")) subUrl = SUBDL_DOWNLOAD_BASE + subUrl;
            // Lower-cased with Locale.ROOT, so "EN" becomes "en" whatever the device locale,
            // before displayName looks it up.
            String lang = item.optString("lang", "").toLowerCase(Locale.ROOT);
            list.add(new SubtitleInfo(lang, displayName(lang, item.optString("language", "Unknown")), subUrl, "SubDL"));
        }
        return list;
    }

    private List<SubtitleInfo> fetchWyzie(String apiKey, String id, boolean isTv, String season, String episode) throws Exception {
        HttpUrl.Builder url = HttpUrl.get(WYZIE_API).newBuilder()
            .addQueryParameter("id", id)
            .addQueryParameter("key", apiKey);
        if (isTv && isSet(season)) url.addQueryParameter("season", season);
        if (isTv && isSet(episode)) url.addQueryParameter("episode", episode);
        // No User-Agent is passed here, so the client's default header is sent.
        JSONArray items = new JSONArray(get(url.build().toString(), null));
        List<SubtitleInfo> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String subUrl = item.optString("url", "");
            if (subUrl.isEmpty()) continue;
            String lang = item.optString("language", "");
            SubtitleInfo info = new SubtitleInfo(lang, displayName(lang, item.optString("display", "Unknown")), subUrl, "Wyzie");
            String encoding = item.optString("encoding", "");
            if (!encoding.isEmpty()) info.encoding = encoding;
            list.add(info);
        }
        return list;
    }

    /**
     * Throws on any non-2xx reply with the status and host, as in "HTTP 401 from" plus the host.
     * Try-with-resources closes the response after the body is read.
     */
    private String get(String url, String userAgent) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        if (userAgent != null) builder.header("User-Agent", userAgent);
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("HTTP " + response.code() + " from " + HttpUrl.get(url).host());
            }
            return response.body().string();
        }
    }

    private static String displayName(String lang, String fallback) {
        // An empty code skips the lookup. "fr" gives "French", while an unknown code such as "xx"
        // comes back as "xx" and so falls to the fallback.
        String name = lang.isEmpty() ? "" : new Locale(lang).getDisplayLanguage(Locale.ENGLISH);
        if (name == null || name.isEmpty() || name.equalsIgnoreCase(lang)) {
            return fallback;
        }
        // Upper-cases the first letter of the name returned for the code.
        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    /**
     * The literal text "null" counts as unset, like null and the empty string.
     */
    private static boolean isSet(String value) {
        return value != null && !value.isEmpty() && !value.equals("null");
    }
}
