/*
 * Immutable description of one HLS variant: its label, bitrate and the playlist URL for that
 * variant.
 */
package com.norrotec.rplayer.models;

public class HlsQuality {
    public final String name;
    public final String label;
    public final int bitrate;
    public final String playlistUrl;

    public HlsQuality(String label, int bitrate, String playlistUrl) {
        this.label = label;
        // name always equals label, and toString returns label too, so printing the object shows
        // it.
        this.name = label;
        this.bitrate = bitrate;
        this.playlistUrl = playlistUrl;
    }

    @Override
    public String toString() {
        return label;
    }
}
