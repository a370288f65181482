package com.norrotec.rplayer.features.player;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Captures the full generic type for Gson, which erasure would otherwise lose.
 */
class ReeznPlayer$6$1 extends TypeToken<HashMap<String, Map<String, Object>>> {
    final ReeznPlayer$6 this$1;

    public ReeznPlayer$6$1(ReeznPlayer$6 reeznPlayer$6) {
        this.this$1 = reeznPlayer$6;
    }
}
