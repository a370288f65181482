/*
 * Gson maps one season entry onto this class, reading name, season_number and poster_path. A
 * missing number stays 0 and a missing name or poster path stays null.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

public class Season {
    @SerializedName("name")
    private String name;

    @SerializedName("season_number")
    private int seasonNumber;

    @SerializedName("poster_path")
    private String posterPath;

    public String getName() {
        return name;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getPosterPath() {
        return posterPath;
    }
}
