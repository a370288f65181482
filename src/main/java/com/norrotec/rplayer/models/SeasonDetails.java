/*
 * Gson maps one season's detail response onto this class, keeping only its name and episodes
 * array; if the array is absent, getEpisodes returns null.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SeasonDetails {
    @SerializedName("name")
    private String name;

    @SerializedName("episodes")
    private List<Episode> episodes;

    public String getName() {
        return name;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }
}
