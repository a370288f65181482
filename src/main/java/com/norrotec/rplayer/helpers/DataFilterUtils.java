package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

import noxid.fox.sckit.VMPPBridge;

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
        return (boolean)VMPPBridge.invoke(8280, new Object[]{movie});
    }

    private static boolean isValid(TvShow tvShow) {
        return (boolean)VMPPBridge.invoke(8281, new Object[]{tvShow});
    }
}
