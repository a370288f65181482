package com.norrotec.rplayer.extractors;

import android.content.Context;

public class VidLinkExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.vidlink_url", "https://vidlink.pro");

    private final Context context;

    public VidLinkExtractor(Context context) {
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
        return "VidLink";
    }
}
