/*
 * Robolectric tests of the refresh button in PreferencesActivity. The refresh helper clicks it,
 * checks that a loading overlay dialog is shown and the button is disabled while loading, then
 * waits for the overlay to close and the button to come back. One test expects a success toast and
 * loaded channels; the other points the API base URL system property at a path the test server
 * does not serve and expects the connection error toast with nothing loaded.
 */
package com.norrotec.rplayer.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.settings.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** D4: refreshing the channels from settings, with its loading overlay, on success and on a server error. */
@RunWith(RobolectricTestRunner.class)
public class RefreshChannelsTest {

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void freshChannels() {
        PlaylistManager.getInstance().invalidateCache();
    }

    /**
     * The error test changes a JVM-wide system property; clearing it here keeps the bad URL from
     * reaching later tests.
     */
    @After
    public void serverBack() {
        System.clearProperty("rplayer.api_base_url");
    }

    private static Dialog refresh(PreferencesActivity settings) {
        settings.findViewById(R.id.btn_refresh).performClick();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        assertFalse(settings.findViewById(R.id.btn_refresh).isEnabled());
        // The overlay closes only when loading ends, on success or failure, so waiting on it
        // covers both tests.
        TestUtil.waitFor(() -> !overlay.isShowing());
        assertTrue(settings.findViewById(R.id.btn_refresh).isEnabled());
        return overlay;
    }

    @Test
    public void refreshLoadsTheChannelsAgain() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        refresh(settings);
        assertEquals(settings.getString(R.string.channels_refreshed), ShadowToast.getTextOfLatestToast());
        assertTrue(PlaylistManager.getInstance().isLoaded());
        // The server's "News" category has two channels.
        assertEquals(2, PlaylistManager.getInstance().getCombinedPlaylist().get("News").size());
    }

    @Test
    public void aServerErrorIsReported() {
        // Set before the activity is built so the refresh uses the unreachable URL.
        System.setProperty("rplayer.api_base_url", TestUtil.server().baseUrl() + "no-such-api/");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        refresh(settings);
        assertEquals("Unable to connect to server. Please try again later.", ShadowToast.getTextOfLatestToast());
        // A failed refresh leaves the manager unloaded, since its cache was invalidated in setup.
        assertFalse(PlaylistManager.getInstance().isLoaded());
    }
}
