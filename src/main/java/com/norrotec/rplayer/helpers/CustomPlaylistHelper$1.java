package com.norrotec.rplayer.helpers;

import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.models.CustomPlaylist;

import java.util.ArrayList;

/**
 * This subclass keeps the full generic type ArrayList<CustomPlaylist> at runtime, so Gson can read
 * it.
 */
class CustomPlaylistHelper$1 extends TypeToken<ArrayList<CustomPlaylist>> {
    public CustomPlaylistHelper$1() {
    }
}
