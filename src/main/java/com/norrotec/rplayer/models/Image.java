package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of an images response ("backdrops"). filePath is relative to the image host.
 */
public class Image {
    @SerializedName("file_path")
    private String filePath;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public String getFilePath() {
        return filePath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
