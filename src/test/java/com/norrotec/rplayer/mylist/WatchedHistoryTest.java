/*
 * Checks WatchedActivity against a history kept as one JSON string under the key watched_data in
 * the watched_data preferences. open writes the given string with commit and then builds the
 * activity, so each test starts from the history it passes in. The tests cover the player Intent
 * for a tapped entry, the ask-then-confirm flow of clearing, and the empty state when the string
 * doesn't parse.
 */
package com.norrotec.rplayer.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.WatchedActivity;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** B10: the watch history the player writes, resumed in the player, cleared after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class WatchedHistoryTest {

    /** Entries as ReeznPlayer.saveWatchProgress writes them, newest first. */
    private static final String HISTORY = "[{\"id\":\"2001\",\"type\":\"tv\",\"title\":\"The Lantern Keepers S1E2\",\"poster\":\"\","
            + "\"position\":\"754000\",\"duration\":\"3120000\",\"season\":\"1\",\"episode\":\"2\",\"mediaType\":\"Vod\"},"
            + "{\"id\":\"1001\",\"type\":\"movie\",\"title\":\"The Glass Meridian\",\"poster\":\"\",\"position\":\"120000\",\"duration\":\"7440000\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken per test instance from the Robolectric application, which Robolectric rebuilds for
     * each test, so every test sees only what open writes.
     */
    private final SharedPreferences watched = app.getSharedPreferences("watched_data", Context.MODE_PRIVATE);

    private WatchedActivity open(String history) {
        // commit rather than apply, so the value is stored before the activity's setup reads it.
        watched.edit().putString("watched_data", history).commit();
        WatchedActivity activity = Robolectric.buildActivity(WatchedActivity.class).setup().get();
        TestUtil.waitFor(() -> true);
        return activity;
    }

    @Test
    public void tappingAnEntryResumesItInThePlayerAtItsPosition() {
        WatchedActivity activity = open(HISTORY);
        RecyclerView list = activity.findViewById(R.id.recyclerview_watched);
        // The two HISTORY entries give two rows, newest first, so child 0 is the episode entry.
        assertEquals(2, list.getChildCount());
        assertEquals("The Lantern Keepers S1E2\n", TestUtil.texts(list.getChildAt(0)));

        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals("2001", started.getStringExtra("ItemId"));
        assertEquals("tv", started.getStringExtra("ItemType"));
        // Episode comes from the entry's episode field, and StartPosition is its position string,
        // 754000 ms, passed as a long.
        assertEquals("2", started.getStringExtra("Episode"));
        assertEquals(754000L, started.getLongExtra("StartPosition", 0));
    }

    @Test
    public void clearAllAsksFirstAndACancelKeepsTheHistory() {
        WatchedActivity activity = open(HISTORY);
        activity.findViewById(R.id.img_delete_history).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.text_cancel).performClick();
        // After a cancel the stored string must equal HISTORY exactly, so cancelling rewrites
        // nothing.
        assertEquals(HISTORY, watched.getString("watched_data", null));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerview_watched)).getAdapter().getItemCount());

        activity.findViewById(R.id.img_delete_history).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm_clear).performClick();
        // Confirming removes the key itself, so getString falls back to the null default.
        assertNull(watched.getString("watched_data", null));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview_watched)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_empty).getVisibility());
    }

    @Test
    public void aCorruptHistoryShowsTheEmptyState() {
        // A string that is not JSON must leave the list hidden and the empty container shown
        // rather than failing.
        WatchedActivity activity = open("{not json");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerview_watched).getVisibility());
    }
}
