package com.norrotec.rplayer.features.search;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manages search history persistence using SharedPreferences.
 */
public class SearchHistoryRepository {

    /**
     * Whole history is one value under HISTORY_KEY in this preferences file. Removing that key
     * clears every entry.
     */
    private static String HISTORY_PREFS = "search_history_data";
    private static String HISTORY_KEY = "data";
    private final Gson gson = new Gson();

    /**
     * Retrieves the current search history as a sorted list of query strings.
     *
     * @param context The application context.
     * @return A list of search history strings, sorted from newest to oldest.
     */
    public List<String> getSearchHistory(Context context) {
        // Each value map is expected to carry "title" and "timestamp" strings.
        Map<String, Map<String, String>> historyMap = getHistoryMap(context);

        // Convert to list and sort based on timestamp, newest first.
        ArrayList<Map<String, String>> sortedList = new ArrayList<>(historyMap.values());

        // Collections.sort is stable, so entries whose timestamps compare as equal keep their map
        // iteration order.
        Collections.sort(sortedList, SearchHistoryRepository::compareByTimestamp);

        // Extract just the titles for display.
        ArrayList<String> titles = new ArrayList<>();
        for (Map<String, String> item : sortedList) {
            // An entry with no "title" adds null to the list.
            titles.add(item.get("title"));
        }
        return titles;
    }

    /**
     * Saves a new search query to the history.
     *
     * @param context The application context.
     * @param query The search query to save.
     */
    public void saveSearchQuery(Context context, String query) {
        Map<String, Map<String, String>> historyMap = getHistoryMap(context);
        Map<String, String> entry = new HashMap<>();
        entry.put("title", query);
        entry.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // Keyed by the lower-case query, so searching the same words again only moves them to the
        // top.
        historyMap.put(query.toLowerCase(Locale.ROOT), entry);
        saveHistoryMap(context, historyMap);
    }

    /**
     * Clears the entire search history.
     *
     * @param context The application context.
     */
    public void clearSearchHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
        // apply() writes in the background. The change is visible to later reads in this process
        // at once.
        prefs.edit().remove(HISTORY_KEY).apply();
    }

    /**
     * Deletes a single item from the search history.
     *
     * @param context The application context.
     * @param query The specific query string to remove.
     */
    public void deleteSearchHistoryItem(Context context, String query) {
        Map<String, Map<String, String>> historyMap = getHistoryMap(context);
        historyMap.values().removeIf(item -> query.equals(item.get("title")));
        saveHistoryMap(context, historyMap);
    }

    // --- Private Helper Methods ---

    private Map<String, Map<String, String>> getHistoryMap(Context context) {
        String json = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).getString(HISTORY_KEY, null);
        if (json == null) {
            return new HashMap<>();
        }
        try {
            Map<String, Map<String, String>> historyMap = gson.fromJson(json, new HistoryMapType(this).getType());
            return historyMap != null ? historyMap : new HashMap<>();
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private void saveHistoryMap(Context context, Map<String, Map<String, String>> historyMap) {
        context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit().putString(HISTORY_KEY, gson.toJson(historyMap)).apply();
    }

    // Orders entries by descending timestamp; unparsable timestamps compare as equal.
    private static int compareByTimestamp(Map first, Map second) {
        try {
            // second comes first to sort newest first, e.g. timestamps 200 and 100 put 200 ahead. A
            // missing timestamp also throws NumberFormatException and compares as equal.
            return Long.compare(Long.parseLong((String) second.get("timestamp")), Long.parseLong((String) first.get("timestamp")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The anonymous subclass keeps the full generic type Map<String, Map<String, String>> for Gson,
     * which a class literal would erase.
     */
    static class HistoryMapType extends TypeToken<Map<String, Map<String, String>>> {

        final SearchHistoryRepository repository;

        public HistoryMapType(SearchHistoryRepository searchHistoryRepository) {
            this.repository = searchHistoryRepository;
        }

    }
}
