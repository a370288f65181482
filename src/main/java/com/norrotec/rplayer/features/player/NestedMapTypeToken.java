package com.norrotec.rplayer.features.player;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

// Gson type for a map of string-keyed maps
class NestedMapTypeToken extends TypeToken<HashMap<String, Map<String, Object>>> {
    /**
     * Only the generic superclass defines the Gson type; this field plays no part in it.
     */
    final PlayerLiveTvFragment fragment;

    NestedMapTypeToken(PlayerLiveTvFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
