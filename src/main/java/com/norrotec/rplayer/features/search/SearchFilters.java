/*
 * Plain holder for search filter choices: an adult-content flag that starts as false, and movie
 * and TV years that stay null until set. The search screen shows a null year as an "Any ..."
 * placeholder.
 */
package com.norrotec.rplayer.features.search;

/**
 * Data class to hold the state of applied search filters.
 */
public class SearchFilters {
    private Boolean includeAdult = Boolean.FALSE;
    private Integer movieYear;
    private Integer tvFirstAirYear;

    // Getters and Setters
    public Boolean getIncludeAdult() { return includeAdult; }
    public void setIncludeAdult(Boolean includeAdult) { this.includeAdult = includeAdult; }

    public Integer getMovieYear() { return movieYear; }
    public void setMovieYear(Integer movieYear) { this.movieYear = movieYear; }

    public Integer getTvFirstAirYear() { return tvFirstAirYear; }
    public void setTvFirstAirYear(Integer tvFirstAirYear) { this.tvFirstAirYear = tvFirstAirYear; }
}
