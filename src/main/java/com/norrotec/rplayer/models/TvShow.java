/*
 * Gson model for a TV show, shared by list items and the details response. Fields a response lacks
 * stay null, or zero for the numbers. Only overview and images can be changed after parsing. The
 * details-only blocks such as seasons, credits and external ids are read as nested objects of the
 * same response.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.features.api.TmdbApiService;

import java.util.List;

/**
 * Maps a TV show from a list, a search page or the details response. The details-only parts
 * (seasons, credits, similar, videos, external_ids) are null unless the response carries them;
 * images are set afterwards from a separate request.
 */
public class TvShow {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("overview")
    private String overview;

    @SerializedName("poster_path")
    private String posterPath;

    @SerializedName("backdrop_path")
    private String backdropPath;

    @SerializedName("first_air_date")
    private String firstAirDate;

    /**
     * Primitive, so an absent value reads as 0.0.
     */
    @SerializedName("vote_average")
    private double voteAverage;

    @SerializedName("popularity")
    private double popularity;

    /**
     * A list because a show may report several runtimes; it can also be empty or null.
     */
    @SerializedName("episode_run_time")
    private List<Integer> episodeRunTime;

    @SerializedName("genres")
    private List<Genre> genres;

    @SerializedName("seasons")
    private List<Season> seasons;

    @SerializedName("credits")
    private Credits credits;

    /**
     * Shows related to this one, in the same page wrapper as search results.
     */
    @SerializedName("similar")
    private PaginatedResponse<TvShow> similar;

    @SerializedName("videos")
    private TmdbApiService.ApiResponse<Video> videos;

    /**
     * Nested object; its imdbId is the only id mapped.
     */
    @SerializedName("external_ids")
    private ExternalIds externalIds;

    /**
     * Transient, so Gson skips it both ways; only setImages fills it.
     */
    private transient ImagesResponse images;

    /**
     * imdbId is null when the show has no IMDb entry.
     */
    public static class ExternalIds {
        @SerializedName("imdb_id")
        public String imdbId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOverview() {
        return overview;
    }

    /**
     * Lets a caller replace the parsed text after the show is built.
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

    public String getFirstAirDate() {
        return firstAirDate;
    }

    public double getVoteAverage() {
        return voteAverage;
    }

    public double getPopularity() {
        return popularity;
    }

    public List<Integer> getEpisodeRunTime() {
        return episodeRunTime;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public List<Season> getSeasons() {
        return seasons;
    }

    public Credits getCredits() {
        return credits;
    }

    public PaginatedResponse<TvShow> getSimilar() {
        return similar;
    }

    public TmdbApiService.ApiResponse<Video> getVideos() {
        return videos;
    }

    public ExternalIds getExternalIds() {
        return externalIds;
    }

    public ImagesResponse getImages() {
        return images;
    }

    public void setImages(ImagesResponse images) {
        this.images = images;
    }
}
