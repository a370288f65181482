package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only utility. The constructor throws, so even reflective instantiation fails.
 */
public final class DataFilterUtils {

    private DataFilterUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps valid Movie and TvShow items in their original order and drops everything else,
     * including nulls. A null input returns a new empty list.
     */
    public static List<Object> filterContentList(List<?> rawDataList) {
        if (rawDataList == null) {
            return new ArrayList<>();
        }

        List<Object> filteredList = new ArrayList<>();

        for (Object item : rawDataList) {
            if (item instanceof Movie) {
                if (isValid((Movie) item)) filteredList.add(item);
            } else if (item instanceof TvShow) {
                if (isValid((TvShow) item)) filteredList.add(item);
            }
        }
        return filteredList;
    }

    private static boolean isValid(Movie movie) {
        return movie.getTitle() != null && !movie.getTitle().isEmpty()
                && movie.getPosterPath() != null && !movie.getPosterPath().isEmpty();
    }

    private static boolean isValid(TvShow tvShow) {
        return tvShow.getName() != null && !tvShow.getName().isEmpty()
                && tvShow.getPosterPath() != null && !tvShow.getPosterPath().isEmpty();
    }
}
