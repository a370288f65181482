/*
 * Reads and writes a single JSON snapshot of the processed channel lists in the app's cache
 * directory. Both methods are synchronized on the class, so within one process a read never runs
 * during a write. A save serializes the snapshot to a temporary file and then renames it over the
 * real one. A read returns null rather than throwing, and patches any list that came back null.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norrotec.rplayer.models.Channel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The processed channel lists kept in the cache dir (processed_fast_cache.json), so a start whose
 * database version matches the server's needs no download or decoding.
 */
public class PlaylistCacheHelper {

    /**
     * The temporary file name is built from this name, so both files share one base.
     */
    private static final String CACHE_FILE = "processed_fast_cache.json";
    private static final Gson gson = new Gson();

    private PlaylistCacheHelper() {}

    /**
     * Gson maps these fields by their own names, so renaming a field stops older cache files from
     * filling it.
     */
    public static class ProcessedDataCache {
        public String lastUpdated;
        public List<Channel> allChannels = new ArrayList<>();
        public List<Channel> radioChannels = new ArrayList<>();
        public List<Channel> adultChannels = new ArrayList<>();
        public Map<String, List<Channel>> combinedPlaylist = new LinkedHashMap<>();

        /**
         * Gson uses this constructor, so a list absent from the file keeps its empty initial
         * value.
         */
        public ProcessedDataCache() {
        }

        public ProcessedDataCache(String lastUpdated, List<Channel> allChannels, List<Channel> radioChannels,
                                  List<Channel> adultChannels, Map<String, List<Channel>> combinedPlaylist) {
            this.lastUpdated = lastUpdated;
            // The lists and map are copied, so later changes to the caller's collections do not
            // reach the cache; the Channel objects themselves are shared.
            this.allChannels = new ArrayList<>(allChannels);
            this.radioChannels = new ArrayList<>(radioChannels);
            this.adultChannels = new ArrayList<>(adultChannels);
            this.combinedPlaylist = new LinkedHashMap<>(combinedPlaylist);
        }
    }

    /**
     * Null when there is no cache, or it cannot be read; lists missing from the file come back
     * empty.
     */
    public static synchronized ProcessedDataCache getProcessedData(Context context) {
        if (context == null) return null;
        File file = new File(context.getCacheDir(), CACHE_FILE);
        // False both for a missing file and for a directory of that name.
        if (!file.isFile()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            ProcessedDataCache cache = gson.fromJson(reader, ProcessedDataCache.class);
            // An empty file parses to null.
            if (cache == null) return null;
            // An explicit null in the JSON overrides the field initializer, so each collection is
            // replaced with an empty one here.
            if (cache.allChannels == null) cache.allChannels = new ArrayList<>();
            if (cache.radioChannels == null) cache.radioChannels = new ArrayList<>();
            if (cache.adultChannels == null) cache.adultChannels = new ArrayList<>();
            if (cache.combinedPlaylist == null) cache.combinedPlaylist = new LinkedHashMap<>();
            return cache;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    /**
     * Written to a temporary file first and then renamed, so a reader never sees half a cache.
     */
    public static synchronized boolean saveProcessedData(Context context, ProcessedDataCache cache) {
        if (context == null || cache == null) return false;
        File file = new File(context.getCacheDir(), CACHE_FILE);
        File tmp = new File(context.getCacheDir(), CACHE_FILE + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            gson.toJson(cache, writer);
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            return false;
        }
        // The save reports success only if the rename succeeds.
        return tmp.renameTo(file);
    }
}
