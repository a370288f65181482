package com.norrotec.rplayer.features.channels;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.PlaylistCacheHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.JsonChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import noxid.fox.sckit.VMPPBridge;

/**
 * Process-wide singleton. The lists and map are refilled in place and returned as live objects, so
 * holders of a getter result see later loads.
 */
public class PlaylistManager {
    
    public static Context context;
    /**
     * Only the application context is kept, so this static field never holds an Activity. A null
     * argument leaves any earlier context in place.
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

    private boolean isLoaded = false;
    private boolean isVerifying = false;
    private boolean isVerifiedUpToDate = false; 
    private String activeTimestamp = null;

    private final List<Channel> allChannels = new ArrayList<>();
    private final List<Channel> radioChannels = new ArrayList<>();
    private final List<Channel> adultChannels = new ArrayList<>();
    private final Map<String, List<Channel>> combinedPlaylist = new LinkedHashMap<>();

    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public boolean isLoaded() { return isLoaded; }

    /**
     * Resets both flags so the next load cannot return early. The processed_fast_cache.json file
     * is deleted only when a context was set through init.
     */
    public void invalidateCache() {
        this.isLoaded = false;
        this.isVerifiedUpToDate = false;
        this.activeTimestamp = null;
        combinedPlaylist.clear();
        allChannels.clear();
        radioChannels.clear();
        adultChannels.clear();
        if (context != null) {
            File fastCache = new File(context.getCacheDir(), "processed_fast_cache.json");
            if (fastCache.exists()) fastCache.delete();
        }
    }

    // --- NATIVE JNI BRIDGES ---
    private native String decodeNative(String encodedString);
    public static native String getDynamicClientToken();

    static {
        // Runs on class initialisation, so the library is loaded before decodeNative or
        // getDynamicClientToken can be called.
        System.loadLibrary("reezn");
    }

    // --- REMOTE TIMESTAMP FETCHER ---
    private String fetchLiveRemoteTimestamp(String url) {
        return (String) noxid.fox.sckit.VMPPBridge.invoke(7652, new Object[]{this, url});
    }

    public void loadData(Context context, LoadCallback callback) {
        noxid.fox.sckit.VMPPBridge.invoke(7681, new Object[]{this, context, callback});
    }

    public void forceRefreshData(Context context, LoadCallback callback) {
        noxid.fox.sckit.VMPPBridge.invoke(7679, new Object[]{this, context, callback});
    }

    private void doLoadData(LoadCallback callback, Context context) {
        // Both flags are needed. Only a local timestamp that matches the remote one sets them
        // both.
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

        String remoteTimestamp = fetchLiveRemoteTimestamp(apiUrl);
        
        // Fast Cache Match! No network parsing needed.
        if (localTimestamp != null && localTimestamp.equals(remoteTimestamp)) {
            this.activeTimestamp = localTimestamp;
            applyCacheToMemory(fastCache);
            
            isLoaded = true;
            isVerifiedUpToDate = true;
            // Callbacks are always posted to the main looper, so callers may touch views from
            // them.
            if (callback != null) mainThreadHandler.post(() -> callback.onSuccess());
            return;
        }
        
        // Cache Miss or Outdated. Trigger a full sync.
        if (callback != null) mainThreadHandler.post(() -> callback.onUpdateStarted());
        performFullSync(context, apiUrl, remoteTimestamp, callback);
    }

    /**
     * Skips the local timestamp comparison and always runs a full sync.
     */
    private void doForceRefreshData(LoadCallback callback, Context context) {
        if (callback != null) mainThreadHandler.post(() -> callback.onUpdateStarted());
        String apiUrl = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";
        
        String remoteTimestamp = fetchLiveRemoteTimestamp(apiUrl);
        performFullSync(context, apiUrl, remoteTimestamp, callback);
    }

    // Error callbacks used by loadData and performFullSync
    private static void reportMissingContext(LoadCallback callback) {
        // These helpers dereference the callback, so callers must pass a non-null one.
        callback.onError("Application context is missing.");
    }

    private static void reportConnectionFailure(LoadCallback callback) {
        callback.onError("Unable to connect to server. Please try again later.");
    }

    private void performFullSync(Context context, String apiUrl, String timestampToSave, LoadCallback callback) {
        noxid.fox.sckit.VMPPBridge.invoke(7663, new Object[]{this, context, apiUrl, timestampToSave, callback});
    }

    private Channel mapAndDecryptChannel(JsonChannel jc, String category) {
        Channel c = new Channel();
        c.setName(decodeStringIfNecessary(jc.name));
        c.setLogo(decodeStringIfNecessary(jc.logo));
        // Group takes the category argument as given. Category is decoded from the JSON field, so
        // the two can differ.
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

        List<Channel.Source> sourcesList = new ArrayList<>();
        List<String> rawUrlsList = new ArrayList<>();
        
        // The sources list and the URL list stay index-aligned, each entry coming from the same
        // source. A null sources array gives two empty lists.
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
     * Refills the existing collections rather than replacing them, so references handed out
     * earlier stay valid. putAll shares the inner channel lists with the cache object.
     */
    private void applyCacheToMemory(PlaylistCacheHelper.ProcessedDataCache cache) {
        allChannels.clear(); allChannels.addAll(cache.allChannels);
        radioChannels.clear(); radioChannels.addAll(cache.radioChannels);
        adultChannels.clear(); adultChannels.addAll(cache.adultChannels);
        combinedPlaylist.clear(); combinedPlaylist.putAll(cache.combinedPlaylist);
    }

    /**
     * Null or empty input returns "" without calling native code, so missing JSON fields become
     * empty strings.
     */
    public String decodeStringIfNecessary(String encodedValue) {
        if (encodedValue != null && !encodedValue.isEmpty()) {
            return decodeNative(encodedValue);
        }
        return "";
    }

    public List<Channel> getAllChannels() { return allChannels; }
    public Map<String, List<Channel>> getCombinedPlaylist() { return combinedPlaylist; }
}
