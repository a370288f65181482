/*
 * Resolves a playable stream for a title by calling a remote JSON API in sequence. It obtains a
 * bearer token once, searches by cleaned title with an optional year check, and loads the subject
 * detail to pick a subject id, path and dub list. It then fetches the stream list for the season
 * and episode, and optionally the captions. All of this runs on one background thread. Results and
 * failures are posted to the main looper, where the static availableQualities and availableDubs
 * lists are replaced before the callback fires. A "DUB||subjectId||detailPath" input skips the
 * search and uses the given ids directly.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDboxExtractor implements MediaExtractor {

    /**
     * These are assigned once in the static block, and both hosts can be overridden through system
     * properties set before the class loads.
     */
    private static String TAG;
    private static String USER_AGENT;
    private static String BASE_API;
    private static String DETAIL_API;
    private static String CAPTION_API;
    private static String PLAY_HOST;

    private final OkHttpClient client;
    private final ExecutorService executor;
    private final Handler mainHandler;
    /**
     * Set by fetchTokenIfNeeded on the executor thread and read by buildRequest. Once it is
     * non-null it is kept for the life of the instance.
     */
    private String currentToken;

    public static class StreamQuality {
        public final String resolution;
        public final String url;

        public StreamQuality(String resolution, String url) {
            this.resolution = resolution;
            this.url = url;
        }
    }

    /**
     * Shared by all instances and replaced on the main thread after each successful extraction. It
     * holds one entry per distinct resolution label from the last stream list.
     */
    public static final List<StreamQuality> availableQualities = new ArrayList<>();

    public static class DubInfo {
        public final String name;
        public final String code;
        public final String subjectId;
        public final String detailPath;

        public DubInfo(String name, String code, String subjectId, String detailPath) {
            this.name = name;
            this.code = code;
            this.subjectId = subjectId;
            this.detailPath = detailPath;
        }
    }

    /**
     * Replaced on the main thread after every detail response, even when the later play request
     * fails. It is empty when the subject has no dubs.
     */
    public static final List<DubInfo> availableDubs = new ArrayList<>();

    @Override
    public String getName() {
        return "HDbox";
    }

    static {
        TAG = "HDboxExtractor";
        USER_AGENT = "Mozilla/5.0 (Linux; Android 10; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.162 Mobile Safari/537.36";
        PLAY_HOST = System.getProperty("rplayer.hdbox_play_host", "https://123movienow.cc");
        DETAIL_API = PLAY_HOST + "/wefeed-h5api-bff/subject/play";
        CAPTION_API = PLAY_HOST + "/wefeed-h5api-bff/subject/caption";
        BASE_API = System.getProperty("rplayer.hdbox_api", "https://h5-api.aoneroom.com/wefeed-h5api-bff");
    }

    public HDboxExtractor() {
        this.currentToken = null;
        this.client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
        // A single thread means overlapping extract calls on this instance run one after another,
        // and the token fetch is never raced.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The coordinator passes the title (or a "DUB||subjectId||detailPath" payload) first, then the
     * type, season, episode and year. The lookup runs on the extractor's own thread.
     */
    @Override
    public void extract(String title, String mediaType, String season, String episode, String year, Callback callback) {
        // Arguments are reordered because runExtractionInternal takes the title after season and
        // episode.
        executor.execute(() -> runExtractionInternal(this, mediaType, season, episode, title, year, callback));
    }

    public static void runExtractionInternal(HDboxExtractor ext, String mediaType, String season, String episode, String title, String year, Callback callback) {
        String detailPath = null;
        String preSubjectId = null;
        try {
            ext.fetchTokenIfNeeded();
            // Anything other than "movie", including null, is treated as a series (type 2).
            int subjectType = "movie".equals(mediaType) ? 1 : 2;
            // A missing season or episode, or the literal "null", becomes "0" in the play and page
            // URLs.
            String se = (season != null && !season.equals("null") && !season.isEmpty()) ? season : "0";
            String ep = (episode != null && !episode.equals("null") && !episode.isEmpty()) ? episode : "0";
            String searchQuery = title;
            if (searchQuery != null && searchQuery.startsWith("DUB||")) {
                // For "DUB||123||abc" the split gives ["DUB","123","abc"], so the id and path come
                // from the input. With fewer than three parts detailPath stays null and the run
                // fails with "No match found".
                String[] dParts = searchQuery.split("\\|\\|");
                if (dParts.length >= 3) {
                    preSubjectId = dParts[1];
                    detailPath = dParts[2];
                }
            } else {
                if (searchQuery != null) {
                    // Drops an underscore-led quality or "retran" suffix and everything after it,
                    // e.g. "Heat_1080P.mkv" becomes "Heat".
                    searchQuery = searchQuery.replaceAll("_(360P|480P|720P|1080P|retran).*$", "").trim();
                }
                if (subjectType == 2 && searchQuery != null) {
                    // For series it also cuts an episode marker and everything after it, e.g.
                    // "Lost - S01E02 Pilot" becomes "Lost".
                    searchQuery = searchQuery.replaceAll("(?i)\\s*(?:-|\\s)*S\\d+E\\d+.*$", "").trim();
                }
            String cleanQuery = searchQuery;
            JSONObject payloadObj = new JSONObject();
            payloadObj.put("keyword", cleanQuery);
            payloadObj.put("page", 1);
            payloadObj.put("perPage", 28);
            payloadObj.put("subjectType", subjectType);
            RequestBody searchBody = RequestBody.create(payloadObj.toString(), MediaType.parse("application/json; charset=utf-8"));
            // The search is a POST of the keyword, page 1, up to 28 results and the subject type.
            // buildRequest adds the bearer header only if a token was obtained.
            Request searchReq = ext.buildRequest(BASE_API + "/subject/search", searchBody, null);
            try (Response searchResp = ext.client.newCall(searchReq).execute()) {
                if (!searchResp.isSuccessful() || searchResp.body() == null) {
                    if (searchResp.body() != null) {
                        searchResp.body().string();
                    }
                    throw new Exception("Search API failed with HTTP " + searchResp.code());
                }
                String searchRaw = searchResp.body().string();
                JSONObject searchRoot = new JSONObject(searchRaw);
                JSONArray searchList = searchRoot.getJSONObject("data").getJSONArray("items");
                
                // Matching is a substring test on lowercase alphanumerics, so "Spider-Man" matches
                // an item titled "Spider-Man: Homecoming". An empty cleaned query matches every
                // item.
                String cleanedQuery = ext.sanitizeTitleForComparison(cleanQuery);
                int targetYear = -1;
                // An unparsable year leaves targetYear at -1, which turns off the year check.
                if (year != null && !year.isEmpty() && !year.equals("null")) {
                    try {
                        targetYear = Integer.parseInt(year);
                    } catch (NumberFormatException e) {}
                }
                
                for (int i = 0; i < searchList.length(); i++) {
                    JSONObject item = searchList.getJSONObject(i);
                    String cleanedItem = ext.sanitizeTitleForComparison(item.optString("title", ""));
                    String releaseDate = item.optString("releaseDate", "");
                    
                    if (cleanedItem.contains(cleanedQuery)) {
                        // With a known year and an item date of at least four characters, the
                        // item's year must be within one of the target, e.g. 2010 accepts 2009 to
                        // 2011. A date whose first four characters are not a number skips the
                        // item. An item with no usable date, or any item when no year is known, is
                        // taken on the title match alone.
                        if (targetYear != -1 && !releaseDate.isEmpty() && releaseDate.length() >= 4) {
                            try {
                                int itemYear = Integer.parseInt(releaseDate.substring(0, 4));
                                if (Math.abs(itemYear - targetYear) <= 1) {
                                    detailPath = item.optString("detailPath", null);
                                    break;
                                }
                            } catch (NumberFormatException e) {}
                        } else {
                            detailPath = item.optString("detailPath", null);
                            break;
                        }
                    }
                }
            } 
            }
            if (detailPath == null) {
                throw new Exception("No match found in search results");
            }
            // detailPath is placed in the query string as it is, without encoding.
            Request detailReq = ext.buildRequest(BASE_API + "/detail?detailPath=" + detailPath, null, null);
            try (Response detailResp = ext.client.newCall(detailReq).execute()) {
                if (!detailResp.isSuccessful() || detailResp.body() == null) {
                    if (detailResp.body() != null) {
                        detailResp.body().string();
                    }
                    throw new Exception("Detail API failed with HTTP " + detailResp.code());
                }
                String detailRaw = detailResp.body().string();
                JSONObject detailRoot = new JSONObject(detailRaw);
                JSONObject subjectObj = detailRoot.getJSONObject("data").optJSONObject("subject");
                String subjectId = null;
                String actualDetailPath = null;
                
                List<DubInfo> fetchedDubs = new ArrayList<>();
                if (subjectObj != null) {
                    // On the dub route the ids from the input win, and the dub loop below does not
                    // override them. Otherwise the subject's own ids are the default.
                    if (preSubjectId != null) {
                        subjectId = preSubjectId;
                        actualDetailPath = detailPath;
                    } else {
                        subjectId = subjectObj.optString("subjectId", null);
                        actualDetailPath = subjectObj.optString("detailPath", null);
                    }
                    JSONArray dubsArr = subjectObj.optJSONArray("dubs");
                    if (dubsArr != null) {
                        int dubCount = dubsArr.length();
                        for (int j = 0; j < dubsArr.length(); j++) {
                            JSONObject dubItem = dubsArr.getJSONObject(j);
                            String dName = dubItem.optString("lanName", "Unknown");
                            String dCode = dubItem.optString("lanCode", "");
                            String dSubId = dubItem.optString("subjectId", "");
                            String dPath = dubItem.optString("detailPath", "");
                            DubInfo dubObj = new DubInfo(dName, dCode, dSubId, dPath);
                            fetchedDubs.add(dubObj);
                            if (preSubjectId == null) {
                                // A dub flagged original, coded "en", or named with "Original"
                                // replaces the default ids. If several qualify, the last one in
                                // the array wins.
                                boolean isOrig = dubItem.optBoolean("original", false) || "en".equalsIgnoreCase(dCode) || dName.contains("Original");
                                if (isOrig) {
                                    subjectId = dubObj.subjectId;
                                    actualDetailPath = dubObj.detailPath;
                                }
                            }
                        }
                    }
                }
                ext.mainHandler.post(() -> storeAvailableDubsInternal(fetchedDubs));
                // playPageUrl is sent as the Referer on the play and caption requests and is
                // returned in the referer slot of onSuccess. If the detail response has no
                // subject, both ids are null and appear as the text "null" in these URLs.
                String playPageUrl = PLAY_HOST + "/spa/videoPlayPage/movies/" + actualDetailPath + "?id=" + subjectId + "&type=" + (subjectType == 1 ? "/movie/detail" : "/tv/detail") + "&detailSe=" + se + "&detailEp=" + ep + "&lang=en";
                String playUrl = DETAIL_API + "?subjectId=" + subjectId + "&se=" + se + "&ep=" + ep + "&detailPath=" + actualDetailPath;
                Request playReq = ext.buildRequest(playUrl, null, playPageUrl);
                try (Response playResp = ext.client.newCall(playReq).execute()) {
                    if (!playResp.isSuccessful() || playResp.body() == null) {
                        if (playResp.body() != null) {
                            playResp.body().string();
                        }
                        throw new Exception("Play API failed with HTTP " + playResp.code());
                    }
                    String playRaw = playResp.body().string();
                    JSONObject playRoot = new JSONObject(playRaw);
                    JSONArray streams = playRoot.getJSONObject("data").getJSONArray("streams");
                    List<StreamQuality> fetchedQuals = new ArrayList<>();
                    List<String> cleanedRes = new ArrayList<>();
                    String streamUrl = null;
                    String streamId = "";
                    String firstStreamId = "";
                    
                    // The preferred resolution comes from the "user_data" preferences when a
                    // context is available, and defaults to "1080p".
                    String prefQual = "1080p";
                    Context ctx = PlaylistManager.getContext();
                    if (ctx != null) {
                        SharedPreferences prefs = ctx.getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        prefQual = prefs.getString("preferred_moviebox_quality", "1080p");
                    }
                    
                    for (int k = 0; k < streams.length(); k++) {
                        JSONObject qualObj = streams.getJSONObject(k);
                        String qualUrl = qualObj.optString("url", "");
                        // Each resolutions value gets a "p" suffix, so 720 becomes "720p" and a
                        // missing value gives "0p". Entries with no URL, or with a label already
                        // seen, are skipped, so the first entry of each label is kept.
                        String qualRes = qualObj.optString("resolutions", "0") + "p";
                        if (!qualUrl.isEmpty() && !cleanedRes.contains(qualRes)) {
                            if (fetchedQuals.isEmpty()) {
                                firstStreamId = qualObj.optString("id", "");
                            }
                            cleanedRes.add(qualRes);
                            fetchedQuals.add(new StreamQuality(qualRes, qualUrl));
                            // Because duplicate labels are skipped, at most one kept entry can
                            // match the preference.
                            if (qualRes.equalsIgnoreCase(prefQual)) {
                                streamUrl = qualUrl;
                                streamId = qualObj.optString("id", "");
                            }
                        }
                    }
                    // Without a match, the first kept entry is used, together with the id saved
                    // when it was kept.
                    if (streamUrl == null && !fetchedQuals.isEmpty()) {
                        streamUrl = fetchedQuals.get(0).url;
                        streamId = firstStreamId;
                        String chosenQ = fetchedQuals.get(0).resolution;
                    }
                    if (streamUrl == null) {
                        throw new Exception("No playable stream found");
                    }
                    List<SubtitleInfo> subtitleList = new ArrayList<>();
                    // Captions are requested only when the chosen stream has an id. Any error
                    // there is swallowed, so the stream is still returned, just without subtitles.
                    if (!streamId.isEmpty()) {
                        String captionUrl = CAPTION_API + "?format&id=" + streamId + "&subjectId=" + subjectId + "&detailPath=" + actualDetailPath;
                        try {
                            Request capReq = ext.buildRequest(captionUrl, null, playPageUrl);
                            try (Response capResp = ext.client.newCall(capReq).execute()) {
                                if (capResp.isSuccessful() && capResp.body() != null) {
                                    String capRaw = capResp.body().string();
                                    JSONObject capRoot = new JSONObject(capRaw);
                                    JSONArray captions = capRoot.getJSONObject("data").optJSONArray("captions");
                                    if (captions != null) {
                                        int capCount = captions.length();
                                        for (int si = 0; si < captions.length(); ++si) {
                                            JSONObject capObj = captions.getJSONObject(si);
                                            String subUrl = capObj.optString("url", "");
                                            if (!subUrl.isEmpty()) {
                                                // The lan code becomes an English language name
                                                // through Locale, e.g. "fr" gives "French", and its
                                                // first letter is upper-cased. An empty code yields
                                                // an empty name and falls back to lanName.
                                                Locale locale = new Locale(capObj.optString("lan", ""));
                                                String langName = locale.getDisplayLanguage(Locale.ENGLISH);
                                                if (langName == null || langName.isEmpty()) {
                                                    langName = capObj.optString("lanName", "Unknown");
                                                } else {
                                                    langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                                }
                                                SubtitleInfo subInfo = new SubtitleInfo(capObj.optString("lan", ""), langName, subUrl, "MovieBox");
                                                subtitleList.add(subInfo);
                                                capObj.optString("lan", "");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception capEx) {
                            capEx.getMessage();
                        }
                    }
                    final String chosenStreamUrl = streamUrl;
                    // Success is reported from the main thread after availableQualities has been
                    // replaced, so a listener that reads that list in onSuccess sees this run's
                    // qualities.
                    ext.mainHandler.post(() -> storeQualitiesAndNotifyInternal(fetchedQuals, callback, chosenStreamUrl, playPageUrl, subtitleList));
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
            // Any exception in the chain ends here, including a JSON shape error from
            // getJSONObject. It reaches the callback on the main thread with its message prefixed.
            ext.mainHandler.post(() -> notifyFailureInternal(callback, ex));
        }
    }

    public static void storeQualitiesAndNotifyInternal(List<StreamQuality> quals, Callback callback, String streamUrl, String playPageUrl, List<SubtitleInfo> subtitleList) {
        availableQualities.clear();
        availableQualities.addAll(quals);
        // The caller receives the same fixed user agent that the API requests used.
        callback.onSuccess(streamUrl, playPageUrl, USER_AGENT, subtitleList);
    }

    public static void storeAvailableDubsInternal(List<DubInfo> fetchedDubs) {
        availableDubs.clear();
        availableDubs.addAll(fetchedDubs);
    }

    public static void notifyFailureInternal(Callback callback, Exception ex) {
        callback.onFailure("MovieBox Error: " + ex.getMessage());
    }

    /**
     * Called at the start of every extraction, but it contacts the token endpoint only until a
     * token is stored. A failed or tokenless reply leaves the token null, so the next extraction
     * tries again.
     */
    private void fetchTokenIfNeeded() {
        if (currentToken != null) return;
        // A missing token is not fatal: the requests go out without it.
        Request request = new Request.Builder().url(BASE_API + "/token").header("User-Agent", USER_AGENT).build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                JSONObject data = new JSONObject(response.body().string()).optJSONObject("data");
                if (data != null) currentToken = data.optString("token", null);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Keeps only ASCII letters and digits and then lower-cases them, e.g. "Spider-Man 2" gives
     * "spiderman2". null gives "".
     */
    private String sanitizeTitleForComparison(String str) {
        if (str == null) return "";
        return str.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
    }

    /**
     * Without a referer the host root is used. A body makes the request a POST; otherwise it is a
     * GET.
     */
    private Request buildRequest(String url, RequestBody body, String referer) {
        Request.Builder builder = new Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .header("Referer", referer != null ? referer : PLAY_HOST + "/");
        if (currentToken != null) builder.header("Authorization", "Bearer " + currentToken);
        if (body != null) builder.post(body);
        return builder.build();
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts a running extraction. A later extract call on this instance
        // throws RejectedExecutionException, because the executor no longer accepts tasks.
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdownNow();
        }
    }
}
