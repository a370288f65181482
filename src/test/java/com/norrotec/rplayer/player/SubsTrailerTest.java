/*
 * Opens the trailer screen with a "key" extra and walks the YouTube player through its start-up by
 * hand. First a network becomes available, then the IFrame API reports ready, then the player
 * reports ready. Only after those steps is the web view expected to get the call that loads the
 * video at position 0.0.
 */
package com.norrotec.rplayer.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.TrailerActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

/** C10: the trailer screen plays the video key in the YouTube player once the player is ready. */
@RunWith(RobolectricTestRunner.class)
public class SubsTrailerTest {

    @Test
    public void theTrailerKeyIsLoadedWhenThePlayerIsReady() {
        Intent intent = new Intent().putExtra("key", "trailer-1001");
        TrailerActivity activity = Robolectric.buildActivity(TrailerActivity.class, intent).setup().get();
        YouTubePlayerView view = activity.findViewById(R.id.youtube1);
        WebViewYouTubePlayer web = SubsSourcesTest.find(view, WebViewYouTubePlayer.class);
        // The player waits for the network before it loads the IFrame API.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Every network callback registered with the shadow ConnectivityManager is told that a
        // network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        ShadowLooper.idleMainLooper();
        // The bridge is the object the web view exposes to JavaScript under this name; calling its
        // methods here plays the part of the page.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        ShadowLooper.idleMainLooper();
        // The last URL loaded into the web view must be the JavaScript call carrying the key from
        // the intent and a start time of 0.0.
        assertEquals("javascript:loadVideo('trailer-1001',0.0)", shadowOf(web).getLastLoadedUrl());
    }
}
