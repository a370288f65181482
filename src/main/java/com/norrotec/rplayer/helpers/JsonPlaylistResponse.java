package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.JsonChannel;

import java.util.List;
import java.util.Map;

/**
 * The "data" object of the channel database reply: the database version and the channels grouped
 * by category name, in the server's order. Field names are the JSON keys.
 */
public class JsonPlaylistResponse {
    public String lastUpdated;
    public Map<String, List<JsonChannel>> categories;
}
