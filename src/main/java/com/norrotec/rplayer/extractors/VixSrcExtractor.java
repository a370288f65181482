/*
 * Embed-page source named "VixSrc". Its base address comes from the rplayer.vixsrc_url system
 * property, or the default when that is unset.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;

public class VixSrcExtractor extends EmbedPageExtractor {

    private static final String BASE_URL = System.getProperty("rplayer.vixsrc_url", "https://vixsrc.to");

    private final Context context;

    public VixSrcExtractor(Context context) {
        this.context = context;
    }

    @Override
    String baseUrl() {
        return BASE_URL;
    }

    @Override
    public String getName() {
        return "VixSrc";
    }
}
