/*
 * Under the "television" qualifier, opens live TV from a blank host through LiveTvLauncher, builds
 * ReeznPlayer from the intent it started, and waits for the side panel fragment tagged
 * livetv_side_menu. It picks the Sports category, then sends DPAD key events with chosen repeat
 * counts to the focused channel row. The main looper is idled for a second so that any posted
 * scroll steps run before focus is read. The PlaylistManager cache is cleared before each test so
 * that channels load afresh from the test server.
 */
package com.norrotec.rplayer.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.LiveTvLauncher;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** D1 on TV: holding the remote's down key in the channel panel runs down the list and stops at its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LiveTvFastScrollTest {

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void freshChannels() {
        // PlaylistManager is a singleton, so without this, channel data from an earlier test would
        // carry over.
        PlaylistManager.getInstance().invalidateCache();
    }

    private static int focused(RecyclerView list) {
        View child = list.getFocusedChild();
        // Gives the adapter position of the focused row, or -1 when no child has focus.
        return child == null ? -1 : list.getChildAdapterPosition(child);
    }

    @Test
    public void aHeldDownKeyScrollsTheChannelsAndReleasingStops() {
        // On TV the channel panel opens with the player.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LiveTvLauncher.launch(host, null);
        // Robolectric only records the started intent, so the player is built by hand from it.
        ReeznPlayer player = Robolectric.buildActivity(ReeznPlayer.class, shadowOf(host).getNextStartedActivity()).setup().get();
        TestUtil.waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("livetv_side_menu") != null);
        View panel = player.getSupportFragmentManager().findFragmentByTag("livetv_side_menu").requireView();
        RecyclerView categories = panel.findViewById(R.id.recyclerview_categories);
        TestUtil.waitFor(() -> categories.getChildCount() > 2);
        RecyclerView channels = panel.findViewById(R.id.recyclerview_channels);
        categories.findViewHolderForAdapterPosition(2).itemView.performClick(); // Sports: three channels
        TestUtil.waitFor(() -> channels.getChildCount() == 3);
        View first = channels.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(first.requestFocus());

        // A short press is left to the list; a key held past five repeats runs on by itself.
        assertFalse(first.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 1)));
        assertEquals(0, focused(channels));
        // Repeat count 6 is past five and is consumed. After the looper idles, focus has run to
        // row 2, the last of the three Sports channels, and stopped there.
        assertTrue(first.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 6)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, focused(channels));

        // Held up, then released: the scroll stops where it is.
        View last = channels.getFocusedChild();
        assertTrue(last.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 6)));
        // The key-up arrives before the looper idles; focus is still on row 2 afterwards, so the
        // upward run begun by the repeat-6 press was cancelled.
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, focused(channels));
    }
}
