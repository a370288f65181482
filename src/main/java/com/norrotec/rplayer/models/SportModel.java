/*
 * Holds two data classes: League, a titled group with an id, logo URL and its matches, and Match,
 * one fixture with team names and images, time, status, result and mapped channel names. Both
 * lists start empty.
 */
package com.norrotec.rplayer.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SportModel {
    public static class League {
        public String title;
        public String id;
        public String logoUrl;
        public List<Match> matches = new ArrayList<>();
    }

    /**
     * Only Match is Serializable, so a single match can be passed whole; its ArrayList of strings
     * serializes with it.
     */
    public static class Match implements Serializable {
        public String id;
        public String url;
        public String homeImg;
        public String awayImg;
        public String homeName;
        public String awayName;
        public String matchTime;
        public String status;
        public String result;
        public ArrayList<String> mappedChannels = new ArrayList<>();
    }
}
