/*
 * Static helpers over the platform media routing builders: each call either mutates the given
 * MediaRoute2Info, RoutingSessionInfo or RouteDiscoveryPreference builder or creates a new one, so
 * callers keep the builder and call build themselves.
 */
package unnamed;

import android.media.MediaRoute2Info;
import android.media.RouteDiscoveryPreference;
import android.media.RoutingSessionInfo;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class RouteBuilders {
    /**
     * Removes every transferable route already added to the session builder.
     */
    public static void clearTransferableRoutes(RoutingSessionInfo.Builder builder){
        builder.clearTransferableRoutes();
    }

    public static void addEmptyFeature(MediaRoute2Info.Builder builder) {
        builder.addFeature("android.media.route.feature.EMPTY");
    }

    public static MediaRoute2Info.Builder createRouteBuilder(String id, String name) {
        return new MediaRoute2Info.Builder(id, name);
    }

    /**
     * Creates a preference with active scanning turned off; createDiscoveryPreferenceWithFlag lets
     * the caller choose.
     */
    public static RouteDiscoveryPreference.Builder createDiscoveryPreference(ArrayList preferredFeatures) {
        return new RouteDiscoveryPreference.Builder(preferredFeatures,false);
    }

    /**
     * activeScan is passed as the builder's second argument; preferredFeatures should hold feature
     * strings such as those the helpers here add.
     */
    public static RouteDiscoveryPreference.Builder createDiscoveryPreferenceWithFlag(ArrayList preferredFeatures, boolean activeScan) {
        return new RouteDiscoveryPreference.Builder(preferredFeatures, activeScan);
    }

    /**
     * Does nothing and has no side effects.
     */
    public static void noOp() {
        // NO-OP
    }

    /**
     * Each feature helper appends one fixed feature string, so calling several gives the route
     * several features.
     */
    public static void addRemoteVideoPlaybackFeature(MediaRoute2Info.Builder builder) {
        builder.addFeature("android.media.route.feature.REMOTE_VIDEO_PLAYBACK");
    }

    public static void setRouteExtras(MediaRoute2Info.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void clearSelectableRoutes(RoutingSessionInfo.Builder builder) {
        builder.clearSelectableRoutes();
    }

    public static void addSelectableRoute(RoutingSessionInfo.Builder builder, String routeId) {
        builder.addSelectableRoute(routeId);
    }

    public static void addRemoteAudioPlaybackFeature(MediaRoute2Info.Builder builder) {
        builder.addFeature("android.media.route.feature.REMOTE_AUDIO_PLAYBACK");
    }

    public static void clearDeselectableRoutes(RoutingSessionInfo.Builder builder) {
        builder.clearDeselectableRoutes();
    }

    public static void addRemoteGroupPlaybackFeature(MediaRoute2Info.Builder builder) {
        builder.addFeature("android.media.route.feature.REMOTE_GROUP_PLAYBACK");
    }
}
