package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.norrotec.rplayer.models.CustomPlaylist;

import java.util.List;

import noxid.fox.sckit.VMPPBridge;

/**
 * Static helpers for saved custom playlists, each taking a Context.
 */
public class CustomPlaylistHelper {

    private static String PREF_NAME = "custom_playlists_prefs";
    private static String KEY_PLAYLISTS = "saved_playlists";

    public static void savePlaylist(Context context, CustomPlaylist playlist) {
        VMPPBridge.invoke(8277, new Object[]{context,playlist});
    }

    /**
     * The returned value is cast unchecked; a wrong element type only fails when an element is
     * read.
     */
    public static List<CustomPlaylist> getSavedPlaylists(Context context) {
        return (List<CustomPlaylist>)VMPPBridge.invoke(7672, new Object[]{context});
    }

    /**
     * Playlists are identified by name when deleting.
     */
    public static void deletePlaylist(Context context, String playlistName) {
        VMPPBridge.invoke(8275, new Object[]{context,playlistName});
    }
}
