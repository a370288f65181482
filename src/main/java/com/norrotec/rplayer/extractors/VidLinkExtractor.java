/*
 * Embed-page source named "VidLink". Its base address is the rplayer.vidlink_url system property,
 * or the built-in default when that is unset, read once at class load.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;

public class VidLinkExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.vidlink_url", "https://vidlink.pro");

    private final Context context;

    public VidLinkExtractor(Context context) {
        this.context = context;
    }

    @Override
    String baseUrl() {
        return BASE_URL;
    }

    @Override
    public String getName() {
        return "VidLink";
    }
}
