/*
 * Gson maps a remote configuration JSON onto this class, reading everything under the "app_config"
 * key. It takes the active ad network, changelog, version, force-update flag and update URL. Each
 * field reads only the JSON key named in its annotation.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

public class AppConfig {
    @SerializedName("app_config")
    public AppDetails appDetails;

    public static class AppDetails {
        @SerializedName("activeAdNetwork")
        public String activeAdNetwork;
        
        @SerializedName("app_changelog")
        public String appChangelog;

        @SerializedName("app_version")
        public String appVersion;

        @SerializedName("is_force_update")
        public boolean isForceUpdate;

        @SerializedName("update_url")
        public String updateUrl;
    }
}
