package com.norrotec.rplayer.extractors;

public class VidzeeExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.vidzee_url", "https://player.vidzee.wtf/embed");

    public VidzeeExtractor() {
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
        return "Vidzee (Multi)";
    }
}
