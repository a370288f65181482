package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of "videos.results". key is the YouTube video id when site is "YouTube".
 */
public class Video {
    @SerializedName("key")
    private String key;

    @SerializedName("site")
    private String site;

    @SerializedName("type")
    private String type;

    public String getKey() {
        return key;
    }

    public String getSite() {
        return site;
    }

    public String getType() {
        return type;
    }
}
