package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.models.CustomPlaylist;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for saved custom playlists, each taking a Context.
 */
public class CustomPlaylistHelper {

    private static String PREF_NAME = "custom_playlists_prefs";
    private static String KEY_PLAYLISTS = "saved_playlists";

    public static void savePlaylist(Context context, CustomPlaylist playlist) {
        List<CustomPlaylist> playlists = getSavedPlaylists(context);
        playlists.add(playlist);
        save(context, playlists);
    }

    /**
     * The returned value is cast unchecked; a wrong element type only fails when an element is
     * read.
     */
    public static List<CustomPlaylist> getSavedPlaylists(Context context) {
        String json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PLAYLISTS, null);
        List<CustomPlaylist> playlists = null;
        if (json != null) {
            try {
                playlists = new Gson().fromJson(json, new PlaylistListType().getType());
            } catch (JsonParseException e) {
                playlists = null;
            }
        }
        return playlists != null ? playlists : new ArrayList<>();
    }

    /**
     * Playlists are identified by id when deleting.
     */
    public static void deletePlaylist(Context context, String playlistId) {
        List<CustomPlaylist> playlists = getSavedPlaylists(context);
        for (Iterator<CustomPlaylist> it = playlists.iterator(); it.hasNext(); ) {
            if (it.next().id.equals(playlistId)) it.remove();
        }
        save(context, playlists);
    }

    private static void save(Context context, List<CustomPlaylist> playlists) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PLAYLISTS, new Gson().toJson(playlists)).apply();
    }

    /**
     * This subclass keeps the full generic type ArrayList<CustomPlaylist> at runtime, so Gson can read
     * it.
     */
    static class PlaylistListType extends TypeToken<ArrayList<CustomPlaylist>> {
        public PlaylistListType() {
        }
    }
}
