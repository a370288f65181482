/*
 * Immutable display entry for one group of channels: a title, the value used to filter channels
 * into it, an image URL and a channel count, all fixed at construction. The count is stored as
 * given and is not recomputed from the filter value.
 */
package com.norrotec.rplayer.models;

public class GroupItem {
    private final String title;
    private final String filterValue;
    private final String imageUrl;
    private final int channelCount;

    public GroupItem(String title, String filterValue, String imageUrl, int channelCount) {
        this.title = title;
        this.filterValue = filterValue;
        this.imageUrl = imageUrl;
        this.channelCount = channelCount;
    }

    public String getTitle() {
        return title;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
