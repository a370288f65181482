/*
 * Gson maps a JSON object with an "ads" array onto this class, one AdItem per element, each with a
 * type, image URL, title, description, button text, click URL and region code. Keys missing from
 * the JSON leave fields null, and a missing array leaves ads null rather than empty.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DatabaseAds {
    @SerializedName("ads")
    public List<AdItem> ads;

    public static class AdItem {
        @SerializedName("type")
        public String type;

        @SerializedName("imageUrl")
        public String imageUrl;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        @SerializedName("buttonText")
        public String buttonText;

        @SerializedName("clickUrl")
        public String clickUrl;

        @SerializedName("regionCode")
        public String regionCode;
    }
}
