package com.norrotec.rplayer.extractors;

public class VideasyExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.videasy_url", "https://player.videasy.net");

    public VideasyExtractor() {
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
        return "Videasy (Multi)";
    }
}
