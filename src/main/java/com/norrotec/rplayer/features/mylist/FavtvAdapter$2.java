package com.norrotec.rplayer.features.mylist;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a subclass so that the full generic type HashMap<String, Map<String, Object>> stays
 * available to Gson despite erasure.
 */
class FavtvAdapter$2 extends TypeToken<HashMap<String, Map<String, Object>>> {
    final FavtvAdapter this$0;

    public FavtvAdapter$2(FavtvAdapter favtvAdapter) {
        this.this$0 = favtvAdapter;
    }
}
