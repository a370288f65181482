/*
 * Maps numeric extractor ids to MediaExtractor instances, creating each lazily on first use and
 * caching it until destroyAll. extractSpecific resolves the id, rejects a bad title for id 27, and
 * forwards the request. Its wrapping callback turns the three-argument success into the
 * four-argument form with an empty subtitle list, so callers only receive the four-argument
 * success or a failure. getAvailableExtractors exposes the fixed id-and-label list built in the
 * constructor.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.util.SparseArray;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages multiple MediaExtractor instances and coordinates extraction.
 */
public class ExtractionCoordinator {

    private final Context context;
    private final List<ExtractorDefinition> definitions;
    /**
     * Keyed by extractor id; it only holds instances createExtractorByIndex could build, since
     * null is never stored.
     */
    private final android.util.SparseArray<MediaExtractor> activeExtractors;

    public static class ExtractorDefinition {
        public int index;
        public String name;

        public ExtractorDefinition(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public ExtractionCoordinator(Context context) {
        this.context = context;
        this.definitions = new ArrayList<>();
        this.activeExtractors = new android.util.SparseArray<>();
        setupDefinitions();
    }

    /**
     * Callers receive the entries in this list order, not in id order: 1, 27, 2, 5, 6.
     */
    private void setupDefinitions() {
        definitions.add(new ExtractorDefinition(1, "VixSrc"));
        definitions.add(new ExtractorDefinition(27, "HDbox"));
        definitions.add(new ExtractorDefinition(2, "VidLink"));
        definitions.add(new ExtractorDefinition(5, "Videasy (Multi)"));
        definitions.add(new ExtractorDefinition(6, "Vidzee (Multi)"));
    }

    private MediaExtractor createExtractorByIndex(int index) {
        switch (index) {
            case 1: return new VixSrcExtractor(context);
            case 2: return new VidLinkExtractor(context);
            case 6: return new VidzeeExtractor();
            case 5: return new VideasyExtractor();
            case 27: return new HDboxExtractor();
            default: return null;
        }
    }

    /**
     * A later call with the same id reuses the same instance, so its thread and state persist
     * across extractions. An unknown id returns null, and creation is attempted again on every
     * call.
     */
    private MediaExtractor getOrCreteExtractor(int index) {
        MediaExtractor ext = activeExtractors.get(index);
        if (ext != null) return ext;
        ext = createExtractorByIndex(index);
        if (ext != null) activeExtractors.put(index, ext);
        return ext;
    }

    public void destroyAll() {
        for (int i = 0; i < activeExtractors.size(); i++) {
            MediaExtractor ext = activeExtractors.valueAt(i);
            if (ext != null) ext.destroy();
        }
        // Because the cache is cleared after destroy, the next extractSpecific builds fresh
        // instances rather than reusing destroyed ones.
        activeExtractors.clear();
    }

    public void extractSpecific(int index, String lookupId, String mediaType, String season,
                                String episode, String year, MediaExtractor.Callback coordinatorCallback) {
        
        MediaExtractor ext = getOrCreteExtractor(index);
        if (ext == null) {
            coordinatorCallback.onFailure("Extractor not found");
            return;
        }

        // Id 27 searches by title, so an empty value or the literal text "null" is rejected before
        // any network work starts.
        if (index == 27 && (lookupId == null || lookupId.isEmpty() || lookupId.equalsIgnoreCase("null"))) {
            coordinatorCallback.onFailure("HDbox requires a valid title");
            return;
        }

        ext.extract(lookupId, mediaType, season, episode, year, new MediaExtractor.Callback() {
            @Override
            public void onSuccess(String streamUrl, String referer, String userAgent) {
                coordinatorCallback.onSuccess(streamUrl, referer, userAgent, new ArrayList<>());
            }
            @Override
            public void onSuccess(String streamUrl, String referer, String userAgent, List<com.norrotec.rplayer.models.SubtitleInfo> subtitles) {
                coordinatorCallback.onSuccess(streamUrl, referer, userAgent, subtitles);
            }
            @Override
            public void onFailure(String error) {
                coordinatorCallback.onFailure(error);
            }
        });
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes what later calls see.
     */
    public List<ExtractorDefinition> getAvailableExtractors() {
        return definitions;
    }
}
