/*
 * Gson maps one page of a paged response onto this class: the "results" items and the
 * "total_pages" count.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaginatedResponse<T> {


    /**
     * T is erased at runtime, so the parse must get the full generic type, or the items come back
     * untyped.
     */
    @SerializedName("results")
    public List<T> results;
    @SerializedName("total_pages")
    private int totalPages;

    public List<T> getResults() { return results; }
    public int getTotalPages() { return totalPages; }
}
