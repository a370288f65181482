package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Maps one entry of "genres". MoviesViewModel also builds its fixed genre chips with the setters.
 */
public class Genre {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
