package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user playlist saved by CustomPlaylistHelper as JSON. url is an http(s) address, or
 * "file://" plus the path of an imported local copy.
 */
public class CustomPlaylist {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("url")
    public String url;

    public CustomPlaylist(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }
}
