package com.norrotec.rplayer.extractors;

import android.content.Context;

public class VixSrcExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.vixsrc_url", "https://vixsrc.to");

    private final Context context;

    public VixSrcExtractor(Context context) {
        this.context = context;
    }

    @Override
    String buildEmbedUrl(String tmdbId, String type, String season, String episode) {
        if (isTv(type)) {
            return BASE_URL + "/tv/" + tmdbId + "/" + orOne(season) + "/" + orOne(episode);
        }
        return BASE_URL + "/movie/" + tmdbId;
    }

    @Override
    public String getName() {
        return "VixSrc";
    }
}
