package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of "episodes" in a season response. name and overview can be replaced by the
 * translated texts. airDate has the form yyyy-MM-dd and may be null or empty.
 */
public class Episode {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("overview")
    private String overview;

    @SerializedName("air_date")
    private String airDate;

    @SerializedName("still_path")
    private String stillPath;

    @SerializedName("season_number")
    private int seasonNumber;

    @SerializedName("episode_number")
    private int episodeNumber;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getAirDate() {
        return airDate;
    }

    public String getStillPath() {
        return stillPath;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }
}
