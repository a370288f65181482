/*
 * Gson model for a person, used both as a cast row and as a full person response. Every field is
 * private with a getter only, so values come solely from parsing.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Maps a cast entry (id, name, profile_path, character) and the person response, whose
 * movie_credits and tv_credits are present only when appended to the request.
 */
public class Actor {
    /**
     * Zero when the JSON has no id.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("profile_path")
    private String profilePath;

    @SerializedName("character")
    private String character;

    /**
     * Set only from a person response; cast rows leave it null.
     */
    @SerializedName("place_of_birth")
    private String placeOfBirth;

    @SerializedName("movie_credits")
    private MovieCredits movieCredits;

    @SerializedName("tv_credits")
    private TvCredits tvCredits;

    /**
     * Wraps the "cast" array inside "movie_credits"; cast stays null if that array is absent.
     */
    public static class MovieCredits {
        @SerializedName("cast")
        public List<Movie> cast;
    }

    public static class TvCredits {
        @SerializedName("cast")
        public List<TvShow> cast;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfilePath() {
        return profilePath;
    }

    public String getCharacter() {
        return character;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public MovieCredits getMovieCredits() {
        return movieCredits;
    }

    public TvCredits getTvCredits() {
        return tvCredits;
    }
}
