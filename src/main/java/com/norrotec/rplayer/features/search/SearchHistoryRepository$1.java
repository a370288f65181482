package com.norrotec.rplayer.features.search;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The anonymous subclass keeps the full generic type Map<String, Map<String, String>> for Gson,
 * which a class literal would erase.
 */
class SearchHistoryRepository$1 extends TypeToken<Map<String, Map<String, String>>> {

    final SearchHistoryRepository repository;

    public SearchHistoryRepository$1(SearchHistoryRepository searchHistoryRepository) {
        this.repository = searchHistoryRepository;
    }

}
