/*
 * Gson model for a movie. The same class serves list items and details, so many fields may be null
 * or zero depending on which response filled it. Only overview and images can be changed after
 * parsing.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.features.api.TmdbApiService;

import java.util.List;

/**
 * Maps a movie from a list, a search page or the details response. The details-only parts
 * (credits, similar, videos) are null unless they were appended to the request; images are set
 * afterwards from a separate request.
 */
public class Movie {
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("overview")
    private String overview;

    @SerializedName("poster_path")
    private String posterPath;

    @SerializedName("backdrop_path")
    private String backdropPath;

    @SerializedName("release_date")
    private String releaseDate;

    /**
     * Primitive, so an absent value reads as 0.0, not null.
     */
    @SerializedName("vote_average")
    private double voteAverage;

    @SerializedName("popularity")
    private double popularity;

    /**
     * Zero when the response has no runtime, as list items do.
     */
    @SerializedName("runtime")
    private int runtime;

    @SerializedName("imdb_id")
    private String imdbId;

    @SerializedName("genres")
    private List<Genre> genres;

    @SerializedName("credits")
    private Credits credits;

    @SerializedName("similar")
    private PaginatedResponse<Movie> similar;

    /**
     * Uses TmdbApiService.ApiResponse, the same wrapper type the API service uses.
     */
    @SerializedName("videos")
    private TmdbApiService.ApiResponse<Video> videos;

    /**
     * Transient, so Gson neither reads it from JSON nor writes it back; only setImages fills it.
     */
    private transient ImagesResponse images;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getOverview() {
        return overview;
    }

    /**
     * Lets a caller swap the parsed text after the movie is built.
     */
    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public String getBackdropPath() {
        return backdropPath;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public double getVoteAverage() {
        return voteAverage;
    }

    public double getPopularity() {
        return popularity;
    }

    public int getRuntime() {
        return runtime;
    }

    public String getImdbId() {
        return imdbId;
    }

    /**
     * Null unless the response carried a "genres" array.
     */
    public List<Genre> getGenres() {
        return genres;
    }

    public Credits getCredits() {
        return credits;
    }

    public PaginatedResponse<Movie> getSimilar() {
        return similar;
    }

    public TmdbApiService.ApiResponse<Video> getVideos() {
        return videos;
    }

    public ImagesResponse getImages() {
        return images;
    }

    public void setImages(ImagesResponse images) {
        this.images = images;
    }
}
