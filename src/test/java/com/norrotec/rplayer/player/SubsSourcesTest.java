/*
 * Drives the subtitle sources settings screen under Robolectric and then checks what a
 * SubtitleFetcher built on the same app context returns, so the switches and key dialogs are
 * tested through the preferences that the fetcher reads. Each test builds the activity, clicks
 * switches or config buttons, and types a key into the latest dialog with enterKey. It then
 * asserts both the switch state and the values saved in the "user_data" preferences. fetch runs a
 * fetch and flattens each result to "source:lang", so the expected lists also fix the order in
 * which the enabled sources' results are merged.
 */
package com.norrotec.rplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;


import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.extractors.SubtitleFetcher;
import com.norrotec.rplayer.models.SubtitleInfo;
import com.norrotec.rplayer.settings.SubtitleSourcesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** G2: the subtitle sources switches and key dialogs, and the fetcher reading what they save (C3's sources). */
@RunWith(RobolectricTestRunner.class)
public class SubsSourcesTest {

    /**
     * Runs once for the whole class, before the first test, rather than before each test.
     */
    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match of the given type, or null when the tree has none; SubsTrailerTest also uses it to
     * reach the player's web view.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fetches a title's subtitles the way the player does and returns "source:lang" of each. */
    static List<String> fetch(String tmdbId, String imdbId, String type, String season, String episode) {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Object> result = new AtomicReference<>();
        // Both callbacks write to the same AtomicReference, so a non-null value marks completion
        // whichever one fires.
        new SubtitleFetcher(context, context.getCacheDir()).fetchSubtitles(tmdbId, imdbId, type, season, episode,
                new SubtitleFetcher.SubtitleCallback() {
                    @Override public void onSubtitlesLoaded(List<SubtitleInfo> subtitles) { result.set(subtitles); }
                    @Override public void onSubtitlesFailed(Exception e) { result.set(e); }
                });
        // Waits until either the list or the exception has been stored; a failure makes the method
        // return null, while a successful fetch gives a list that may be empty.
        TestUtil.waitFor(() -> result.get() != null);
        if (result.get() instanceof Exception) return null;
        List<String> out = new ArrayList<>();
        // A SubtitleInfo with source "SubDL" and languageCode "en" becomes "SubDL:en".
        for (SubtitleInfo info : (List<SubtitleInfo>) result.get()) out.add(info.source + ":" + info.languageCode);
        return out;
    }

    /**
     * Works on whichever dialog was shown last, fills its first EditText and presses the positive
     * button; idling the main looper lets work posted by the click run before the caller asserts.
     */
    static AlertDialog enterKey(String key) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void switchingSubdlOnAsksForAKeyAndTheFetcherThenAsksSubdl() {
        SubtitleSourcesActivity activity = Robolectric.buildActivity(SubtitleSourcesActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SwitchCompat openSubtitles = activity.findViewById(R.id.switch_opensubtitles);
        SwitchCompat subdl = activity.findViewById(R.id.switch_subdl);
        // The defaults on a fresh activity: OpenSubtitles starts on and SubDL starts off.
        assertTrue(openSubtitles.isChecked());
        assertFalse(subdl.isChecked());

        // Turning SubDL on without a saved key leaves it off, shows the add-key toast and opens
        // the key dialog that enterKey fills next.
        subdl.performClick();
        assertFalse(subdl.isChecked());
        assertEquals(activity.getString(R.string.add_key_first), ShadowToast.getTextOfLatestToast());
        // The surrounding spaces must be trimmed before the key is saved, and saving a key
        // switches the source on.
        enterKey("  sdl-key-42 ");
        assertTrue(subdl.isChecked());
        assertEquals("sdl-key-42", prefs.getString("subdl_api_key", null));
        assertTrue(prefs.getBoolean("enable_subdl", false));

        // Saving a key through the Wyzie config button also turns its switch on, without the
        // switch itself being clicked.
        activity.findViewById(R.id.btn_config_wyzie).performClick();
        enterKey("wz-7");
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_wyzie)).isChecked());
        // One click turns OpenSubtitles off, so only SubDL and Wyzie are left for the fetches
        // below.
        openSubtitles.performClick();
        assertFalse(prefs.getBoolean("enable_opensubtitles", true));

        // SubDL's languages come before Wyzie's, both for a movie and for a TV episode given as
        // season 1, episode 2.
        assertEquals(List.of("SubDL:en", "SubDL:ar", "Wyzie:en", "Wyzie:de"), fetch("1001", "tt9001001", "movie", null, null));
        assertEquals(List.of("SubDL:en", "SubDL:ar", "Wyzie:en", "Wyzie:de"), fetch("2001", "tt8002001", "tv", "1", "2"));
    }

    @Test
    public void anEmptyKeySwitchesTheSourceOffAndNoSourceGivesNoSubtitles() {
        SubtitleSourcesActivity activity = Robolectric.buildActivity(SubtitleSourcesActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // Saves a key first, then reopens the same dialog and enters only spaces, which trims to
        // an empty key.
        activity.findViewById(R.id.btn_config_subdl).performClick();
        enterKey("sdl-key-42");
        activity.findViewById(R.id.btn_config_subdl).performClick();
        enterKey("   ");
        // An empty key turns SubDL off and is stored as an empty string, not removed.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_subdl)).isChecked());
        assertFalse(prefs.getBoolean("enable_subdl", true));
        assertEquals("", prefs.getString("subdl_api_key", null));

        // Only OpenSubtitles is on: an unknown title has none, a known one has three languages.
        assertEquals(List.of(), fetch("999", "tt9000999", "movie", null, null));
        assertEquals(List.of("OpenSubtitles:en", "OpenSubtitles:fr", "OpenSubtitles:es"), fetch("1002", "tt9001002", "movie", null, null));

        // With OpenSubtitles switched off as well, no source is on, and even the known title
        // yields an empty list rather than a failure.
        activity.findViewById(R.id.switch_opensubtitles).performClick();
        assertEquals(List.of(), fetch("1002", "tt9001002", "movie", null, null));
    }
}
