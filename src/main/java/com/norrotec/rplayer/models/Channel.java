/*
 * Holds one playable channel: display data, request headers, clear-key id and value, visibility
 * flags, and its stream addresses as plain URLs and as labelled Sources. It is Serializable, so a
 * whole channel can go through Java serialization; Source is Serializable too, since the sources
 * list is written along with it. Both lists start empty, and the getters hand back the stored list
 * objects, so a caller that adds to them changes the channel itself.
 */
package com.norrotec.rplayer.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Channel implements Serializable {
    private String name;
    private String logo;
    private String category;
    private String group;
    private String clearKeyId;
    private String clearKeyVal;
    /**
     * Streams are kept in two forms: bare URLs here and label-plus-URL pairs in sources; neither
     * setter keeps the two in step.
     */
    private List<String> urls;
    private List<Source> sources;
    private String userAgent;
    private String referer;
    private String origin;
    private String network;
    private String networkLogo;
    private String customId;
    /**
     * The three flags start false until their setters run.
     */
    private boolean isHidden;
    private boolean isAdult;
    private boolean isRadio;

    /**
     * With both lists created here, getSources and getUrls return non-null lists until setSources
     * or setUrls replaces them; those setters store whatever reference they get, null included.
     */
    public Channel() {
        this.sources = new ArrayList<>();
        this.urls = new ArrayList<>();
    }

    /**
     * One labelled stream address; the no-argument constructor leaves label and url null until the
     * setters fill them.
     */
    public static class Source implements Serializable {
        private String label;
        private String url;

        public Source() {
        }

        public Source(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getCategory() {
        return category;
    }

    public String getGroup() {
        return group;
    }

    public String getClearKeyId() {
        return clearKeyId;
    }

    public String getClearKeyVal() {
        return clearKeyVal;
    }

    /**
     * Returns the stored list itself, not a copy, so edits through it change this channel.
     */
    public List<Source> getSources() {
        return sources;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public String getOrigin() {
        return origin;
    }

    public String getNetwork() {
        return network;
    }

    public String getNetworkLogo() {
        return networkLogo;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isAdult() {
        return isAdult;
    }

    public String getCustomId() {
        return customId;
    }

    public boolean isRadio() {
        return isRadio;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setClearKeyId(String clearKeyId) {
        this.clearKeyId = clearKeyId;
    }

    public void setClearKeyVal(String clearKeyVal) {
        this.clearKeyVal = clearKeyVal;
    }

    public void setSources(List<Source> sourcesList) {
        this.sources = sourcesList;
    }

    /**
     * A null argument becomes the empty string, so getUserAgent returns "" rather than null once
     * this has run; before any call the field is still null.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent != null ? userAgent : "";
    }

    /**
     * Same null-to-empty rule as setUserAgent, while setOrigin and the other string setters keep
     * null as given.
     */
    public void setReferer(String referer) {
        this.referer = referer != null ? referer : "";
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setNetworkLogo(String networkLogo) {
        this.networkLogo = networkLogo;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public void setAdult(boolean adult) {
        isAdult = adult;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public void setRadio(boolean radio) {
        isRadio = radio;
    }
}
