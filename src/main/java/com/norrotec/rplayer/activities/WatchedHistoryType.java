/*
 * Gson type token for List<Map<String, String>>, which WatchedActivity uses to parse the stored
 * history JSON.
 */
package com.norrotec.rplayer.activities;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class WatchedHistoryType extends TypeToken<List<Map<String, String>>> {
        final WatchedActivity activity;

        public WatchedHistoryType(WatchedActivity owner) {
            activity = owner;
        }
    }
