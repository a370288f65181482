/*
 * Keeps the player's option state as LiveData so screens sharing this view model see changes as
 * they happen. The state covers quality, speed, audio track, server name, lock and saved flags,
 * button visibility, aspect ratio, and the server and quality lists with their selected indexes.
 * Each setter calls setValue, which LiveData allows only on the main thread, and observers receive
 * the new value.
 */
package com.norrotec.rplayer.features.player;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class PlayerPreferencesViewModel extends ViewModel {

    /**
     * Fields use raw MutableLiveData, so the typed getters return them through an unchecked
     * conversion; a setter can only put in the type its parameter declares.
     */
    private final MutableLiveData quality = new MutableLiveData("Auto");
    private final MutableLiveData playbackSpeed = new MutableLiveData(1.0f);
    private final MutableLiveData audioTrack = new MutableLiveData("Default");
    private final MutableLiveData serverName = new MutableLiveData("Auto");
    private final MutableLiveData isLocked = new MutableLiveData(false);
    private final MutableLiveData isChannelSaved = new MutableLiveData(false);
    private final MutableLiveData showReportButton = new MutableLiveData(false);
    private final MutableLiveData showSaveButton = new MutableLiveData(false);
    private final MutableLiveData showCastButton = new MutableLiveData(false);
    /**
     * Starts at the same string as ASPECT_RATIO_FIT, so fit is the default mode.
     */
    private final MutableLiveData aspectRatio = new MutableLiveData("key_aspect_fit");

    /**
     * Lists start empty and indexes start at 0, so an observer attached before any data arrives
     * gets an empty list and index 0.
     */
    private final MutableLiveData availableServers = new MutableLiveData(new ArrayList<>());
    private final MutableLiveData selectedServerIndex = new MutableLiveData(0);

    private final MutableLiveData availableQualities = new MutableLiveData(new ArrayList<>());
    private final MutableLiveData selectedQualityIndex = new MutableLiveData(0);

    /**
     * Public, static and not final, so any code can reassign these keys.
     */
    public static String ASPECT_RATIO_ZOOM = "key_aspect_zoom";
    public static String ASPECT_RATIO_FIT = "key_aspect_fit";
    public static String ASPECT_RATIO_FILL = "key_aspect_fill";


    public PlayerPreferencesViewModel() {
    }

    public LiveData<String> getQuality() {
        return quality;
    }

    public LiveData<Float> getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed.setValue(playbackSpeed);
    }

    public LiveData<String> getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(String audioTrack) {
        this.audioTrack.setValue(audioTrack);
    }

    public void setQuality(String quality) {
        this.quality.setValue(quality);
    }

    public LiveData<String> getServerName() {
        return serverName;
    }

    public void setServerName(String name) {
        serverName.setValue(name);
    }

    public LiveData<Boolean> getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean value) {
        isLocked.setValue(value);
    }

    public LiveData<Boolean> getIsChannelSaved() {
        return isChannelSaved;
    }

    public void setIsChannelSaved(boolean value) {
        isChannelSaved.setValue(value);
    }

    public LiveData<Boolean> getShowReportButton() {
        return showReportButton;
    }

    public void setShowReportButton(boolean show) {
        showReportButton.setValue(show);
    }

    public LiveData<Boolean> getShowSaveButton() {
        return showSaveButton;
    }

    public void setShowSaveButton(boolean show) {
        showSaveButton.setValue(show);
    }

    public LiveData<Boolean> getShowCastButton() {
        return showCastButton;
    }

    public void setShowCastButton(boolean show) {
        showCastButton.setValue(show);
    }

    public LiveData<String> getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio.setValue(aspectRatio);
    }

    public LiveData<List<String>> getAvailableServers() {
        return availableServers;
    }

    public void setAvailableServers(List<String> names) {
        // Stores the given list as is; a later change to that list by the caller is not announced
        // to observers.
        availableServers.setValue(names);
    }

    public LiveData<Integer> getSelectedServerIndex() {
        return selectedServerIndex;
    }

    public void setSelectedServerIndex(int index) {
        // Not checked against the list size; observers such as the options panel drop out-of-range
        // values themselves.
        selectedServerIndex.setValue(index);
    }

    public LiveData<List<String>> getAvailableQualities() {
        return availableQualities;
    }

    public void setAvailableQualities(List<String> qualities) {
        availableQualities.setValue(qualities);
    }

    public LiveData<Integer> getSelectedQualityIndex() {
        return selectedQualityIndex;
    }

    public void setSelectedQualityIndex(int index) {
        selectedQualityIndex.setValue(index);
    }
}
