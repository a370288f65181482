/*
 * Gson reads only the "backdrops" array of an images response into this class; if that key is
 * missing, getBackdrops returns null.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImagesResponse {
    @SerializedName("backdrops")
    private List<Image> backdrops;

    public List<Image> getBackdrops() {
        return backdrops;
    }
}
