/*
 * Raw Gson shape of one channel entry; with no annotations, each field name is its JSON key
 * (epg_id, ua, network_logo), so renaming a field changes which key it reads.
 */
package com.norrotec.rplayer.models;

import java.util.List;

public class JsonChannel {
    public String id;
    public String epg_id;
    public String name;
    public String logo;
    public String category;
    public String ua;
    public String referer;
    public String origin;
    public String clearKeyId;
    public String clearKeyVal;
    public List<JsonSource> sources;
    public boolean isAdult;
    public boolean isRadio;
    public String network;
    public String network_logo;
    public boolean isHidden;


    public static class JsonSource {
        public String label;
        public String url;
    }
}
