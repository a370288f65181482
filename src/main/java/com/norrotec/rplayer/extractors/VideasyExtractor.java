/*
 * Embed-page source named "Videasy (Multi)", with its base address taken from rplayer.videasy_url
 * or the default.
 */
package com.norrotec.rplayer.extractors;

public class VideasyExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.videasy_url", "https://player.videasy.net");

    public VideasyExtractor() {
    }

    @Override
    String baseUrl() {
        return BASE_URL;
    }

    @Override
    public String getName() {
        return "Videasy (Multi)";
    }
}
