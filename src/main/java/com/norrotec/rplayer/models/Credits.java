package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Maps "credits" of a movie or TV show. cast is null when the response has no "cast" key.
 */
public class Credits {
    @SerializedName("cast")
    public List<Actor> cast;
}
