package com.norrotec.rplayer.features.player;

import java.util.ArrayList;
import java.util.List;

import unnamed.jp3;
import unnamed.lz1;
import unnamed.qe1;

/**
 * Observable player option state, with every holder created with a default value. Getters expose
 * the holders and setters write through setValue.
 */
public class PlayerPreferencesViewModel extends jp3 {

    /**
     * The "Auto" default is not a server name, so populateServers falls back to index 0 until a
     * real name is set.
     */
    private final lz1 quality = new lz1("Auto");
    private final lz1 playbackSpeed = new lz1(1.0f);
    private final lz1 audioTrack = new lz1("Default");
    private final lz1 serverName = new lz1("Auto");
    private final lz1 isLocked = new lz1(false);
    private final lz1 isChannelSaved = new lz1(false);
    private final lz1 showReportButton = new lz1(false);
    private final lz1 showSaveButton = new lz1(false);
    private final lz1 showCastButton = new lz1(false);
    /**
     * Starts at the same key as ASPECT_RATIO_FIT.
     */
    private final lz1 aspectRatio = new lz1("key_aspect_fit");

    /**
     * Index 0 with an empty list marks nothing, because the fragment ignores indexes outside its
     * list.
     */
    private final lz1 availableServers = new lz1(new ArrayList<>());
    private final lz1 selectedServerIndex = new lz1(0);

    private final lz1 availableQualities = new lz1(new ArrayList<>());
    private final lz1 selectedQualityIndex = new lz1(0);

    /**
     * Key values that aspectRatio holds.
     */
    public static String ASPECT_RATIO_ZOOM = "key_aspect_zoom";
    public static String ASPECT_RATIO_FIT = "key_aspect_fit";
    public static String ASPECT_RATIO_FILL = "key_aspect_fill";


    public PlayerPreferencesViewModel() {
    }

    public qe1 getQuality() {
        return quality;
    }

    public qe1 getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed.setValue(playbackSpeed);
    }

    public qe1 getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(String audioTrack) {
        this.audioTrack.setValue(audioTrack);
    }

    public void setQuality(String quality) {
        this.quality.setValue(quality);
    }

    public qe1 getServerName() {
        return serverName;
    }

    public void setServerName(String name) {
        serverName.setValue(name);
    }

    public qe1 getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean value) {
        isLocked.setValue(value);
    }

    public qe1 getIsChannelSaved() {
        return isChannelSaved;
    }

    public void setIsChannelSaved(boolean value) {
        isChannelSaved.setValue(value);
    }

    public qe1 getShowReportButton() {
        return showReportButton;
    }

    public void setShowReportButton(boolean show) {
        showReportButton.setValue(show);
    }

    public qe1 getShowSaveButton() {
        return showSaveButton;
    }

    public void setShowSaveButton(boolean show) {
        showSaveButton.setValue(show);
    }

    public qe1 getShowCastButton() {
        return showCastButton;
    }

    public void setShowCastButton(boolean show) {
        showCastButton.setValue(show);
    }

    public qe1 getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio.setValue(aspectRatio);
    }

    public qe1 getAvailableServers() {
        return availableServers;
    }

    /**
     * The list reference is passed to setValue as given.
     */
    public void setAvailableServers(List<String> names) {
        availableServers.setValue(names);
    }

    public qe1 getSelectedServerIndex() {
        return selectedServerIndex;
    }

    public void setSelectedServerIndex(int index) {
        selectedServerIndex.setValue(index);
    }

    public qe1 getAvailableQualities() {
        return availableQualities;
    }

    public void setAvailableQualities(List<String> qualities) {
        availableQualities.setValue(qualities);
    }

    public qe1 getSelectedQualityIndex() {
        return selectedQualityIndex;
    }

    public void setSelectedQualityIndex(int index) {
        selectedQualityIndex.setValue(index);
    }
}
