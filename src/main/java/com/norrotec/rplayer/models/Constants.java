/*
 * Holds the settings for the movie database API and builds request URLs from them. Endpoint
 * strings are paths relative to BASE_URL; buildUrl appends one to the base and hands the result,
 * with the key parameter and a fixed language and adult filter, to HashCodes.join. The key comes
 * from the native Keys.apiKey call while this class initialises, so the first use of any member
 * here also loads that library.
 */
package com.norrotec.rplayer.models;

import unnamed.HashCodes;

public final class Constants {

    /**
     * Throws even when reached by reflection, so no instance of this holder ever exists.
     */
    private Constants(){
        throw new UnsupportedOperationException();
    }

    /**
     * Read once at class initialisation: setting the rplayer.tmdb_url system property earlier
     * changes the base; otherwise the public API address is used.
     */
    public static String BASE_URL = System.getProperty("rplayer.tmdb_url", "https://api.themoviedb.org/3/");


    /**
     * Built while the class initialises; if the native library cannot load, that error surfaces on
     * first use of Constants, not at a later request.
     */
    public static final String API_KEY_PARAM = "api_key=" + Keys.apiKey();

    public static String COMMON_PARAMS = "&language=en-US&include_adult=false";

    /**
     * These six paths carry no query string, so buildUrl starts their parameters with '?'.
     */
    public static String POPULAR_MOVIES_ENDPOINT = "movie/now_playing" ;
    public static String TOP_RATED_MOVIES_ENDPOINT = "movie/top_rated" ;
    public static String UPCOMING_MOVIES_ENDPOINT = "movie/upcoming" ;
    public static String ON_THE_AIR_TV_ENDPOINT = "tv/on_the_air" ;
    public static String AIRING_TODAY_TV_ENDPOINT = "tv/airing_today" ;
    public static String TOP_RATED_TV_ENDPOINT = "tv/top_rated" ;
    /**
     * From here down each endpoint already contains a '?' query, so buildUrl joins further
     * parameters with '&'.
     */
    public static String POPULAR_TV_ENDPOINT = "discover/tv?sort_by=popularity.desc&without_genres=10767|10763" ;
    public static String BEST_TV_ENDPOINT = "discover/tv?sort_by=vote_count.desc";
    public static String ACTION_MOVIES_ENDPOINT = "discover/movie?with_genres=28&sort_by=popularity.desc";//28
    public static String COMEDY_MOVIES_ENDPOINT = "discover/movie?with_genres=35&sort_by=popularity.desc";//35
    public static String BOLLYWOOD_ENDPOINT = "discover/movie?with_origin_country=IN&with_original_language=hi";
    public static String HINDI_TV_ENDPOINT ="discover/tv?with_origin_country=IN&with_original_language=hi&sort_by=popularity.desc";
    public static String KDRAMA_ENDPOINT ="discover/tv?with_origin_country=KR&with_original_language=ko&sort_by=popularity.desc&without_genres=99|10770|10764|10767|10763";
    public static String TURKISH_ENDPOINT ="discover/tv?with_origin_country=TR&with_original_language=tr&sort_by=popularity.desc";
    public static String CARTOON_TV_ENDPOINT = "discover/tv?with_genres=10762&sort_by=popularity.desc";//10762
    public static String ANIMATION_TV_ENDPOINT="discover/tv?with_genres=16&sort_by=popularity.desc";//16
    public static String SCIFI_FANTASY_TV_ENDPOINT="discover/tv?with_genres=10765&sort_by=popularity.desc";//10765
    public static String ACTION_ADVENTURE_TV_ENDPOINT="discover/tv?with_genres=10759&sort_by=popularity.desc";//10759
    public static String CRIME_TV_ENDPOINT="discover/tv?with_genres=80&sort_by=popularity.desc";//80
    public static String DRAMA_TV_ENDPOINT="discover/tv?with_genres=18&sort_by=popularity.desc";//18
    public static String COMEDY_TV_ENDPOINT="discover/tv?with_genres=35&sort_by=popularity.desc";//35
    public static String KIDS_MOVIES_ENDPOINT = "discover/movie?with_keywords=286758|297442";
    public static String ANIME_ENDPOINT = "discover/tv?with_keywords=210024";
    public static String HORROR_MOVIES_ENDPOINT ="discover/movie?with_genres=27&sort_by=popularity.desc";//27
    public static String SCIFI_MOVIES_ENDPOINT ="discover/movie?with_genres=878&sort_by=popularity.desc";//878
    public static String ROMANCE_MOVIES_ENDPOINT ="discover/movie?with_genres=10749&sort_by=popularity.desc";//10749
    public static String SPANISH_TV_ENDPOINT ="discover/tv?with_original_language=es&sort_by=popularity.desc";
    public static String CHINESE_TV_ENDPOINT ="discover/tv?with_origin_country=CN&with_original_language=zh&sort_by=popularity.desc";

    public static final String MOVIE = "movie";
    public static final String TV = "tv";

    /**
     * These final aliases copy the non-final fields at class initialisation, in textual order;
     * reassigning POPULAR_MOVIES_ENDPOINT later leaves URL_POPULAR with the old string.
     */
    public static final String URL_POPULAR = POPULAR_MOVIES_ENDPOINT;
    public static final String URL_BEST_TV = BEST_TV_ENDPOINT;
    public static final String URL_TOP_RATED = TOP_RATED_TV_ENDPOINT;
    public static final String URL_KIDS = KIDS_MOVIES_ENDPOINT;
    public static final String URL_ANIME = ANIME_ENDPOINT;
    public static final String URL_KDRAMA = KDRAMA_ENDPOINT;
    public static final String URL_BOLLYWOOD = BOLLYWOOD_ENDPOINT;
    public static final String URL_TURKISH = TURKISH_ENDPOINT;

    public static final String ENDPOINT_NOW_PLAYING = POPULAR_MOVIES_ENDPOINT;
    public static final String ENDPOINT_UPCOMING = UPCOMING_MOVIES_ENDPOINT;
    public static final String ENDPOINT_TOP_RATED = TOP_RATED_MOVIES_ENDPOINT;

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ENDPOINT = "endpoint";

    /**
     * Popular movies of one genre, by the movie database genre id.
     */
    public static String endpointByGenre(String genreId) {
        // The id is concatenated unescaped: endpointByGenre("7") gives
        // "discover/movie?with_genres=7&sort_by=popularity.desc", and null gives
        // "with_genres=null".
        return "discover/movie?with_genres=" + genreId + "&sort_by=popularity.desc";
    }



    public static String buildUrl(String endpoint) {
        // Picks the separator from the endpoint itself: "movie/upcoming" has no '?', so '?'
        // follows it; BEST_TV_ENDPOINT already has one, so '&' follows. A null endpoint throws
        // here.
        char append = endpoint.contains("?") ? '&' : '?';
        // BASE_URL is read on every call, so reassigning it affects later URLs; the returned
        // string is whatever HashCodes.join produces.
        return HashCodes.join(new StringBuilder(BASE_URL).append(endpoint).append(append),
                API_KEY_PARAM, "&language=en-US&include_adult=false");
    }

}
