/*
 * Holds one slider entry: an image, title, id and type, plus optional match details, namely league
 * name and logo, a UTC time string, two team logos and mapped channel names. The four core fields
 * are final, and the match fields get values only through the ten-argument constructor; there are
 * no setters.
 */
package com.norrotec.rplayer.models;

import java.util.ArrayList;

public class SliderItem {
    private final String imageUrl;
    private final String title;
    private final String id;
    private final String type;

    /**
     * Match fields default to "" and an empty list, so an item built with the four-argument
     * constructor returns those rather than null.
     */
    private String leagueName = "";
    private String leagueLogo = "";
    private String utcTime = "";
    private String team1Logo = "";
    private String team2Logo = "";
    private ArrayList<String> mappedChannels = new ArrayList<>();

    public SliderItem(String imageUrl, String title, String id, String type) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.id = id;
        this.type = type;
    }

    /**
     * Argument order differs from field order: mappedChannels comes before the two team logos, and
     * all strings share one type, so swapped arguments still compile.
     */
    public SliderItem(String imageUrl, String title, String id, String type,
                      String leagueName, String leagueLogo, String utcTime,
                      ArrayList<String> mappedChannels, String team1Logo, String team2Logo) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.id = id;
        this.type = type;
        this.leagueName = leagueName;
        this.leagueLogo = leagueLogo;
        this.utcTime = utcTime;
        // The list is stored by reference, not copied, and a null argument replaces the empty
        // default, so getMappedChannels may then return null.
        this.mappedChannels = mappedChannels;
        this.team1Logo = team1Logo;
        this.team2Logo = team2Logo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLeagueName() {
        return leagueName;
    }

    public String getLeagueLogo() {
        return leagueLogo;
    }

    public String getUtcTime() {
        return utcTime;
    }

    public String getTeam1Logo() {
        return team1Logo;
    }

    public String getTeam2Logo() {
        return team2Logo;
    }

    public ArrayList<String> getMappedChannels() {
        return mappedChannels;
    }
}
