/*
 * Embed-page source named "Vidzee (Multi)". Its default base already ends in /embed, so addresses
 * take the form {base}/movie/{id}.
 */
package com.norrotec.rplayer.extractors;

public class VidzeeExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.vidzee_url", "https://player.vidzee.wtf/embed");

    public VidzeeExtractor() {
    }

    @Override
    String baseUrl() {
        return BASE_URL;
    }

    @Override
    public String getName() {
        return "Vidzee (Multi)";
    }
}
