/*
 * Turns a list of numeric genre ids into localized genre names. A fixed static table maps each
 * known id to a string resource, and the lookup keeps input order while dropping ids the table
 * lacks.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GenreUtils {

    /**
     * Filled once when the class loads and only read afterwards; the double-brace form creates an
     * anonymous HashMap subclass.
     */
    private static final Map<Integer, Integer> genreResourceMap = new HashMap<Integer, Integer>() {{
        put(28, R.string.genre_action); put(12, R.string.genre_adventure); put(16, R.string.genre_animation);
        put(35, R.string.genre_comedy); put(80, R.string.genre_crime); put(99, R.string.genre_documentary);
        put(18, R.string.genre_drama); put(10751, R.string.genre_family); put(14, R.string.genre_fantasy);
        put(36, R.string.genre_history); put(27, R.string.genre_horror); put(10402, R.string.genre_music);
        put(9648, R.string.genre_mystery); put(10749, R.string.genre_romance); put(878, R.string.genre_science_fiction);
        put(10770, R.string.genre_tv_movie); put(53, R.string.genre_thriller); put(10752, R.string.genre_war);
        put(37, R.string.genre_western); put(10766, R.string.genre_soap); put(10764, R.string.genre_reality);
        put(10767, R.string.genre_talk_show); put(10759, R.string.genre_action_adventure);
        put(10763, R.string.genre_news);
    }};

    private GenreUtils() {}

    public static List<String> getGenresFromIds(Context context, List<Integer> genreIds) {
        // Null input yields an empty list rather than null, so callers can iterate the result
        // directly.
        if (context == null || genreIds == null) {
            return new ArrayList<>();
        }

        List<String> genreNames = new ArrayList<>();
        for (Integer id : genreIds) {
            // Unknown and null ids are skipped and duplicates repeat, so the ids 35, 1, 35 give
            // two comedy names.
            if (genreResourceMap.containsKey(id)) {
                genreNames.add(context.getString(genreResourceMap.get(id)));
            }
        }
        return genreNames;
    }
}
