/*
 * One subtitle track: a language code, a URL, its original display name and source, with encoding
 * defaulting to "UTF-8". The display name and source are final; getName returns the display name.
 */
package com.norrotec.rplayer.models;

public class SubtitleInfo {
    public String languageCode;
    public String url;
    public final String originalDisplayName;
    public final String source;
    public String encoding = "UTF-8";

    /**
     * The display name comes before the URL here, and both are Strings, so swapping them still
     * compiles.
     */
    public SubtitleInfo(String languageCode, String originalDisplayName, String url, String source) {
        this.languageCode = languageCode;
        this.originalDisplayName = originalDisplayName;
        this.url = url;
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return originalDisplayName;
    }
}
