/*
 * Sort choices, each tied to the string resource that labels it; getStringResId returns that id
 * for lookup in the app's resources.
 */
package com.norrotec.rplayer.models;

import com.norrotec.rplayer.R;

public enum SortOrder {
    POPULARITY_DESC(R.string.popularity),
    RELEASE_DATE_DESC(R.string.newest_first),
    RELEASE_DATE_ASC(R.string.oldest_first),
    VOTE_AVERAGE_DESC(R.string.highest_rated);

    private final int stringResId;

    SortOrder(int stringResId) {
        this.stringResId = stringResId;
    }

    public int getStringResId() {
        return stringResId;
    }
}
