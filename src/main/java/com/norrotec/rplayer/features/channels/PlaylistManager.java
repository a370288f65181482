/*
 * Keeps one process-wide copy of the channel catalogue in memory, filled either from a processed
 * on-disk cache or from a full download from the API. loadData and forceRefreshData only check the
 * context and queue work on a single-thread executor, so loads run one at a time in call order.
 * doLoadData compares the cached lastUpdated value with a timestamp probe and reuses the cache
 * when the two agree or the probe fails. Otherwise performFullSync downloads every category, maps
 * and decodes each channel through the native library, appends the user's saved M3U playlists,
 * saves the result and copies it into memory. Collections are refilled and callbacks delivered on
 * the main thread.
 */
package com.norrotec.rplayer.features.channels;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.JsonDataHelper;
import com.norrotec.rplayer.helpers.JsonPlaylistResponse;
import com.norrotec.rplayer.helpers.PlaylistCacheHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.CustomPlaylist;
import com.norrotec.rplayer.models.JsonChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaylistManager {
    
    /**
     * Set by init and needed by invalidateCache to find the cache file; it stays null until some
     * init call gets a non-null context.
     */
    public static Context context;
    /**
     * Stores the application context rather than the one passed in, so an activity is not
     * retained; null leaves the earlier value.
     */
    public static void init(Context appContext) {
        if (appContext != null) context = appContext.getApplicationContext();
    }
    public static Context getContext() { return context; }

    public interface LoadCallback {
        void onSuccess();
        void onError(String message);
        void onUpdateStarted();
    }

    private static PlaylistManager instance;

    public static synchronized PlaylistManager getInstance() {
        if (instance == null) instance = new PlaylistManager();
        return instance;
    }

    private PlaylistManager() {}

    /**
     * Together with isVerifiedUpToDate, lets doLoadData return at once. isVerifiedUpToDate is true
     * only when a remote timestamp was obtained on the last load.
     */
    private boolean isLoaded = false;
    private boolean isVerifying = false;
    private boolean isVerifiedUpToDate = false; 
    /**
     * Timestamp of the data now in memory; null after invalidateCache or after a sync that ran
     * without a remote timestamp.
     */
    private String activeTimestamp = null;

    /**
     * These instances are never replaced, only cleared and refilled on the main thread, so callers
     * holding them see later loads.
     */
    private final List<Channel> allChannels = new ArrayList<>();
    private final List<Channel> radioChannels = new ArrayList<>();
    private final List<Channel> adultChannels = new ArrayList<>();
    /**
     * Insertion order keeps server categories in response order, followed by custom playlists.
     */
    private final Map<String, List<Channel>> combinedPlaylist = new LinkedHashMap<>();

    /**
     * One worker thread serialises loads, so a forced refresh queued behind a normal load runs
     * after it finishes.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public boolean isLoaded() { return isLoaded; }

    /**
     * The flags reset at once on the caller's thread. The lists are cleared on the main thread,
     * directly if already there or else posted, which is where applyCacheToMemory also writes
     * them.
     */
    public void invalidateCache() {
        this.isLoaded = false;
        this.isVerifiedUpToDate = false;
        this.activeTimestamp = null;
        Runnable clearLists = () -> {
            combinedPlaylist.clear();
            allChannels.clear();
            radioChannels.clear();
            adultChannels.clear();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) clearLists.run();
        else mainThreadHandler.post(clearLists);
        // The on-disk processed file is only removed when init has supplied a context.
        if (context != null) {
            File fastCache = new File(context.getCacheDir(), "processed_fast_cache.json");
            if (fastCache.exists()) fastCache.delete();
        }
    }

    // --- NATIVE JNI BRIDGES ---
    private native String decodeNative(String encodedString);
    public static native String getDynamicClientToken();

    static {
        // Loads the native library when the class is initialised; the native methods cannot run
        // before this.
        System.loadLibrary("reezn");
    }

    // --- REMOTE TIMESTAMP FETCHER ---
    private String fetchLiveRemoteTimestamp(String url) {
        // Requests the master playlist with "?check=1" appended and keeps only lastUpdated. A null
        // response yields null, which doLoadData treats as the server being unreachable.
        JsonPlaylistResponse probe = JsonDataHelper.fetchFullMasterPlaylist(url + "?check=1");
        return probe != null ? probe.lastUpdated : null;
    }

    /**
     * Returns immediately. A null context is reported through onError on the main thread;
     * otherwise the load runs on ioExecutor with the application context.
     */
    public void loadData(Context context, LoadCallback callback) {
        if (context == null) {
            mainThreadHandler.post(() -> reportMissingContext(callback));
            return;
        }
        init(context);
        ioExecutor.execute(() -> doLoadData(callback, context.getApplicationContext()));
    }

    public void forceRefreshData(Context context, LoadCallback callback) {
        if (context == null) {
            mainThreadHandler.post(() -> reportMissingContext(callback));
            return;
        }
        init(context);
        ioExecutor.execute(() -> doForceRefreshData(callback, context.getApplicationContext()));
    }

    private void doLoadData(LoadCallback callback, Context context) {
        // Already loaded and confirmed current, so success is reported without any disk or network
        // access.
        if (isLoaded && isVerifiedUpToDate) {
            if (callback != null) mainThreadHandler.post(() -> callback.onSuccess());
            return;
        }

        String apiUrl = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";
        String localTimestamp = null;
        
        PlaylistCacheHelper.ProcessedDataCache fastCache = PlaylistCacheHelper.getProcessedData(context);
        if (fastCache != null) {
            localTimestamp = fastCache.lastUpdated;
        }

        // The probe runs even when there is no local cache; its value is what performFullSync
        // later saves.
        String remoteTimestamp = fetchLiveRemoteTimestamp(apiUrl);
        
        // Fast Cache Match! No network parsing needed. With the server unreachable the cache is
        // used unverified, so the next load checks again.
        if (localTimestamp != null && (remoteTimestamp == null || localTimestamp.equals(remoteTimestamp))) {
            this.activeTimestamp = localTimestamp;
            // The fill is posted to the main Handler before onSuccess, so the callback runs after
            // the lists are filled.
            applyCacheToMemory(fastCache);
            
            isLoaded = true;
            isVerifiedUpToDate = remoteTimestamp != null;
            if (callback != null) mainThreadHandler.post(() -> callback.onSuccess());
            return;
        }
        
        // Cache Miss or Outdated. Trigger a full sync.
        if (callback != null) mainThreadHandler.post(() -> callback.onUpdateStarted());
        performFullSync(context, apiUrl, remoteTimestamp, callback);
    }

    /**
     * Skips the isLoaded check and the cache comparison, so it always downloads, even when the
     * timestamps match.
     */
    private void doForceRefreshData(LoadCallback callback, Context context) {
        if (callback != null) mainThreadHandler.post(() -> callback.onUpdateStarted());
        String apiUrl = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";
        
        String remoteTimestamp = fetchLiveRemoteTimestamp(apiUrl);
        performFullSync(context, apiUrl, remoteTimestamp, callback);
    }

    // Error callbacks used by loadData and performFullSync
    private static void reportMissingContext(LoadCallback callback) {
        // The callback must be non-null here, since it is called without a check.
        callback.onError("Application context is missing.");
    }

    private static void reportConnectionFailure(LoadCallback callback) {
        callback.onError("Unable to connect to server. Please try again later.");
    }

    private void performFullSync(Context context, String apiUrl, String timestampToSave, LoadCallback callback) {
        JsonPlaylistResponse response = JsonDataHelper.fetchFullMasterPlaylist(apiUrl);
        // A failed fetch or a response without categories leaves memory, the disk cache and
        // isLoaded unchanged.
        if (response == null || response.categories == null) {
            if (callback != null) mainThreadHandler.post(() -> reportConnectionFailure(callback));
            return;
        }
        List<Channel> all = new ArrayList<>();
        List<Channel> radio = new ArrayList<>();
        List<Channel> adult = new ArrayList<>();
        Map<String, List<Channel>> combined = new LinkedHashMap<>();
        for (Map.Entry<String, List<JsonChannel>> entry : response.categories.entrySet()) {
            List<Channel> categoryChannels = new ArrayList<>();
            for (JsonChannel jc : entry.getValue()) {
                Channel c = mapAndDecryptChannel(jc, entry.getKey());
                // Hidden channels stay reachable by id (sports, last channel) but are not listed.
                all.add(c);
                // Hidden channels go into all only. A visible channel that is both radio and adult
                // is added to both lists.
                if (c.isHidden()) continue;
                if (c.isRadio()) radio.add(c);
                if (c.isAdult()) adult.add(c);
                categoryChannels.add(c);
            }
            // A category whose channels are all hidden is left out of combined.
            if (!categoryChannels.isEmpty()) combined.put(entry.getKey(), categoryChannels);
        }
        // The user's own M3U playlists follow, each as a category under its name.
        for (CustomPlaylist playlist : CustomPlaylistHelper.getSavedPlaylists(context)) {
            // Each playlist is downloaded here on the executor thread, one after another, before
            // anything is saved.
            List<Channel> playlistChannels = parseM3u(playlist);
            if (playlistChannels.isEmpty()) continue;
            all.addAll(playlistChannels);
            // A playlist named like a server category replaces that entry in combined, while both
            // sets of channels stay in all.
            combined.put(playlist.name, playlistChannels);
        }
        PlaylistCacheHelper.ProcessedDataCache cache =
                new PlaylistCacheHelper.ProcessedDataCache(timestampToSave, all, radio, adult, combined);
        PlaylistCacheHelper.saveProcessedData(context, cache);
        applyCacheToMemory(cache);
        this.activeTimestamp = timestampToSave;
        isLoaded = true;
        // A sync without a remote timestamp still loads, but leaves isVerifiedUpToDate false so
        // the next loadData probes again.
        isVerifiedUpToDate = timestampToSave != null;
        if (callback != null) mainThreadHandler.post(() -> callback.onSuccess());
    }

    /**
     * Reads an http(s) or file:// playlist. A list that is not M3U, or cannot be read, gives no
     * channels.
     */
    private List<Channel> parseM3u(CustomPlaylist playlist) {
        List<Channel> channels = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // URL.openStream serves both http(s) and file URLs. Any I/O or runtime failure, such as a
        // malformed URL, gives an empty list.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(playlist.url).openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) text.append(line).append('\n');
        } catch (IOException | RuntimeException e) {
            return channels;
        }
        String[] lines = text.toString().split("\n");
        // Only text whose first line starts with #EXTM3U is parsed.
        if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U")) return channels;
        // Holds the entry from the latest #EXTINF until its URL line arrives; a new #EXTINF
        // discards one still waiting.
        Channel pending = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                pending = new Channel();
                // Example: #EXTINF:-1 tvg-id="x" tvg-logo="a,b.png",News gives name "News", logo
                // "a,b.png" and id "x", because the comma inside quotes is skipped.
                int comma = m3uTitleComma(line);
                pending.setName(comma >= 0 ? line.substring(comma + 1).trim() : "");
                pending.setLogo(m3uAttribute(line, "tvg-logo"));
                pending.setCustomId(m3uAttribute(line, "tvg-id"));
                pending.setCategory(playlist.name);
                pending.setGroup(playlist.name);
            } else if (pending != null && line.startsWith("#EXTVLCOPT:http-user-agent=")) {
                // Everything after the first '=' is kept, so "#EXTVLCOPT:http-user-agent=Foo"
                // gives "Foo".
                pending.setUserAgent(line.substring(line.indexOf('=') + 1));
            } else if (pending != null && line.startsWith("#EXTVLCOPT:http-referrer=")) {
                pending.setReferer(line.substring(line.indexOf('=') + 1));
            } else if (pending != null && !line.isEmpty() && !line.startsWith("#")) {
                List<String> urls = new ArrayList<>();
                urls.add(line);
                pending.setUrls(urls);
                pending.setSources(new ArrayList<>());
                // An unnamed entry is named from the playlist and its 1-based position, e.g. the
                // third channel of "Mine" becomes "Mine 3".
                if (pending.getName().isEmpty()) pending.setName(playlist.name + " " + (channels.size() + 1));
                channels.add(pending);
                pending = null;
            }
        }
        return channels;
    }

    /**
     * Returns the text between the quotes after name=". A missing attribute or unclosed quote
     * gives "". For "tvg-id", start moves past the match by 6 + 2 characters.
     */
    private static String m3uAttribute(String line, String name) {
        int start = line.indexOf(name + "=\"");
        if (start < 0) return "";
        start += name.length() + 2;
        int end = line.indexOf('"', start);
        return end < 0 ? "" : line.substring(start, end);
    }

    /**
     * Each double quote toggles the quoted state; the first comma outside quotes is the title
     * separator, or -1 if there is none.
     */
    private static int m3uTitleComma(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') quoted = !quoted;
            else if (ch == ',' && !quoted) return i;
        }
        return -1;
    }

    /**
     * Every text field passes through decodeStringIfNecessary. group is the server category key,
     * while category is the channel's own decoded field.
     */
    private Channel mapAndDecryptChannel(JsonChannel jc, String category) {
        Channel c = new Channel();
        c.setName(decodeStringIfNecessary(jc.name));
        c.setLogo(decodeStringIfNecessary(jc.logo));
        c.setGroup(category);
        c.setUserAgent(decodeStringIfNecessary(jc.ua));
        c.setReferer(decodeStringIfNecessary(jc.referer));
        c.setNetworkLogo(decodeStringIfNecessary(jc.network_logo));
        c.setCustomId(decodeStringIfNecessary(jc.id));
        c.setOrigin(decodeStringIfNecessary(jc.origin));
        c.setNetwork(decodeStringIfNecessary(jc.network));
        c.setHidden(jc.isHidden);
        c.setRadio(jc.isRadio);
        c.setAdult(jc.isAdult); 
        c.setClearKeyId(decodeStringIfNecessary(jc.clearKeyId));
        c.setClearKeyVal(decodeStringIfNecessary(jc.clearKeyVal));
        c.setCategory(decodeStringIfNecessary(jc.category));

        // sources and urls are filled in the same order, so index i in both describes one stream;
        // null sources give two empty lists.
        List<Channel.Source> sourcesList = new ArrayList<>();
        List<String> rawUrlsList = new ArrayList<>();
        
        if (jc.sources != null) {
            for (JsonChannel.JsonSource js : jc.sources) {
                String dUrl = decodeStringIfNecessary(js.url);
                sourcesList.add(new Channel.Source(decodeStringIfNecessary(js.label), dUrl));
                rawUrlsList.add(dUrl);
            }
        }
        c.setSources(sourcesList);
        c.setUrls(rawUrlsList);
        return c;
    }

    /**
     * Refills the existing collections on the main thread rather than replacing them, so
     * references handed out earlier stay valid. putAll shares the inner channel lists with the
     * cache object.
     */
    private void applyCacheToMemory(PlaylistCacheHelper.ProcessedDataCache cache) {
        mainThreadHandler.post(() -> {
            allChannels.clear(); allChannels.addAll(cache.allChannels);
            radioChannels.clear(); radioChannels.addAll(cache.radioChannels);
            adultChannels.clear(); adultChannels.addAll(cache.adultChannels);
            combinedPlaylist.clear(); combinedPlaylist.putAll(cache.combinedPlaylist);
        });
    }

    /**
     * Null or empty input returns "" without calling the native decoder.
     */
    public String decodeStringIfNecessary(String encodedValue) {
        if (encodedValue != null && !encodedValue.isEmpty()) {
            return decodeNative(encodedValue);
        }
        return "";
    }

    /**
     * Both getters return the live collections, not copies; they change on the main thread with
     * each load or invalidation.
     */
    public List<Channel> getAllChannels() { return allChannels; }
    public Map<String, List<Channel>> getCombinedPlaylist() { return combinedPlaylist; }
}
