/*
 * Retrofit turns each method into an HTTP GET against the movie database and returns an unexecuted
 * Call whose JSON body is mapped into the model in its type. Detail calls fix append_to_response
 * in the path, so one request also returns credits, similar titles and videos, plus external ids
 * for TV. Translation calls use the bare paths, and list pages pass a complete URL.
 */
package com.norrotec.rplayer.features.api;

import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.ImagesResponse;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Movie database API, relative to BuildConfig.BASE_URL. Every call carries api_key; a null
 * optional query value is left out of the URL.
 */
public interface TmdbApiService {

    /**
     * Any "results" wrapper: list pages and the appended "videos" of a title.
     */
    class ApiResponse<T> {
        /**
         * Only the results array is bound; other fields in the response, such as paging data, are
         * not read into this class.
         */
        @SerializedName("results")
        public List<T> results;
    }

    @GET("movie/{movie_id}?append_to_response=credits,similar,videos")
    Call<Movie> getMovieDetails(@Path("movie_id") String movieId, @Query("api_key") String apiKey, @Query("language") String language);

    @GET("tv/{tv_id}?append_to_response=credits,similar,videos,external_ids")
    Call<TvShow> getTvShowDetails(@Path("tv_id") String tvId, @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Both path values go in as given: getImages("tv", "1399", key) requests tv/1399/images.
     */
    @GET("{media_type}/{id}/images")
    Call<ImagesResponse> getImages(@Path("media_type") String mediaType, @Path("id") String id, @Query("api_key") String apiKey);

    @GET("tv/{tv_id}/season/{season_number}")
    Call<SeasonDetails> getSeasonDetails(@Path("tv_id") String tvId, @Path("season_number") String seasonNumber, @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Same path and parameters as getSeasonDetails, so the two differ only in name.
     */
    @GET("tv/{tv_id}/season/{season_number}")
    Call<SeasonDetails> getSeasonTranslation(@Path("tv_id") String tvId, @Path("season_number") String seasonNumber, @Query("api_key") String apiKey, @Query("language") String language);

    @GET("movie/{movie_id}")
    Call<Movie> getMovieTranslation(@Path("movie_id") String movieId, @Query("api_key") String apiKey, @Query("language") String language);

    @GET("tv/{tv_id}")
    Call<TvShow> getTvTranslation(@Path("tv_id") String tvId, @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Here append_to_response is a query value the caller gives, unlike the detail calls that fix
     * it in the path.
     */
    @GET("person/{person_id}")
    Call<Actor> getActorDetails(@Path("person_id") String personId, @Query("api_key") String apiKey, @Query("language") String language, @Query("append_to_response") String appendToResponse);

    /**
     * page is a primitive int and is always sent; includeAdult and year are boxed, so a null
     * leaves them out.
     */
    @GET("search/movie")
    Call<PaginatedResponse<Movie>> searchMovies(@Query("api_key") String apiKey, @Query("language") String language, @Query("query") String query, @Query("page") int page, @Query("include_adult") Boolean includeAdult, @Query("primary_release_year") Integer year);

    @GET("search/tv")
    Call<PaginatedResponse<TvShow>> searchTvShows(@Query("api_key") String apiKey, @Query("language") String language, @Query("query") String query, @Query("page") int page, @Query("include_adult") Boolean includeAdult, @Query("first_air_date_year") Integer firstAirDateYear);

    /**
     * A full list URL as built by Constants.buildUrl.
     */
    @GET
    Call<ApiResponse<Movie>> getMovieList(@Url String url);

    @GET
    Call<ApiResponse<TvShow>> getTvShowList(@Url String url);
}
