/*
 * Drives the main screen's Library tab through Robolectric against the stub server and checks two
 * saved lists kept as files through ExternalWatchlistHelper: a JSON array of titles in
 * reezn_library.json and a JSON object of channels keyed by name in reezn_favorites.json. Each
 * test writes its file first. Then openLibraryPage builds MainActivity, switches to the right tab
 * and waits for rows or the empty state. Item dialogs are worked through click, which reads
 * ShadowDialog's latest dialog at each step. The tests check both the started player Intent and
 * what is left in the file after a removal.
 */
package com.norrotec.rplayer.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** B9: My List, the Library tab of the main screen, with its saved titles and saved channels. */
@RunWith(RobolectricTestRunner.class)
public class MyListTest {

    /**
     * Two titles, one movie and one tv, so the movie row opens as a movie and the removal of the
     * tv row can be told apart by its id, 2001.
     */
    private static final String LIBRARY = "[{\"id\":\"1002\",\"title\":\"Ember Run\",\"story\":\"s\",\"type\":\"movie\",\"poster\":\"\"},"
            + "{\"id\":\"2001\",\"title\":\"The Lantern Keepers\",\"story\":\"s\",\"type\":\"tv\",\"poster\":\"\"}]";
    /**
     * Keyed by channel name; per the comment further down, Gone Channel with zz999 is the entry
     * the channel list no longer has, while lc101 must resolve to a playable channel.
     */
    private static final String FAVORITES = "{\"Meridian News\":{\"channelName\":\"Meridian News\",\"channelLogo\":\"\",\"channelId\":\"lc101\",\"categoryName\":\"News\",\"masterUrl\":\"\"},"
            + "\"Gone Channel\":{\"channelName\":\"Gone Channel\",\"channelLogo\":\"\",\"channelId\":\"zz999\",\"categoryName\":\"News\",\"masterUrl\":\"\"}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void guest() {
        // commit writes synchronously, so these user_data flags are stored before any test builds
        // MainActivity and reads them.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true)
                .putString("device_type_override", "phone").commit();
    }

    /**
     * tab 0 is the movie list and tab 1 the Live TV list; the returned RecyclerView may hold no
     * rows, in which case the matching empty-state view is visible instead.
     */
    private RecyclerView openLibraryPage(int tab, int listId) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_library).performClick();
        // The page's list must exist before its tab can be selected and the list looked up.
        TestUtil.waitFor(() -> activity.findViewById(listId) != null);
        if (tab == 1) {
            ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tablayout_library)).getTabAt(1).select();
        }
        RecyclerView list = activity.findViewById(listId);
        // Waiting on either condition keeps the helper usable for an empty file, where no row ever
        // appears; tab chooses which empty-state view is checked.
        TestUtil.waitFor(() -> list.getChildCount() > 0 || activity.findViewById(tab == 0 ? R.id.empty_state_movies : R.id.empty_state_livetv).getVisibility() == View.VISIBLE);
        return list;
    }

    private static View click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
        TestUtil.waitFor(() -> true);
        return view;
    }

    @Test
    public void savedTitleOpensInThePlayerAndIsRemovedAfterConfirmation() {
        // Written before the activity is built so the Library page finds it on its first load.
        ExternalWatchlistHelper.saveWatchlist(app, "reezn_library.json", LIBRARY);
        RecyclerView list = openLibraryPage(0, R.id.recyclerview_movies);
        assertEquals(2, list.getAdapter().getItemCount());

        // Child 0 is Ember Run (1002), in the same order as LIBRARY, which the extras checked
        // below confirm.
        list.getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.option_play_resume);
        // Takes the next Intent from those the activity started, here the one the play option
        // fired.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals("1002", started.getStringExtra("ItemId"));
        assertEquals("movie", started.getStringExtra("ItemType"));

        // Cancelling the confirmation keeps the title; confirming removes it from the file.
        list.getChildAt(1).performClick();
        // Each step reads the latest dialog again, since the delete option opens a confirmation
        // dialog on top of the item dialog.
        click(ShadowDialog.getLatestDialog(), R.id.option_delete);
        click(ShadowDialog.getLatestDialog(), R.id.text_cancel);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.option_delete);
        click(ShadowDialog.getLatestDialog(), R.id.button_delete);
        assertEquals(1, list.getAdapter().getItemCount());
        // Read back with an empty default; checking both ids proves the removal reached the file
        // and not just the adapter.
        String saved = ExternalWatchlistHelper.loadWatchlist(app, "reezn_library.json", "");
        assertTrue(saved.contains("1002"));
        assertFalse(saved.contains("2001"));
    }

    @Test
    public void emptyLibraryShowsTheEmptyState() {
        // "[]" is a valid but empty array, so the page loads without error and shows its empty
        // state instead of rows.
        ExternalWatchlistHelper.saveWatchlist(app, "reezn_library.json", "[]");
        RecyclerView list = openLibraryPage(0, R.id.recyclerview_movies);
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(TestUtil.texts(activity.findViewById(R.id.empty_state_movies)).contains(app.getString(R.string.mylist_description_title)));
    }

    @Test
    public void savedChannelPlaysAndIsRemoved() {
        ExternalWatchlistHelper.saveWatchlist(app, "reezn_favorites.json", FAVORITES);
        RecyclerView list = openLibraryPage(1, R.id.recyclerview_livetv);
        assertEquals(2, list.getAdapter().getItemCount());
        // The test does not fix the row order of channels, so the Meridian row is found by its
        // text, and 1 - meridian is the other row.
        int meridian = TestUtil.texts(list.getChildAt(0)).contains("Meridian News") ? 0 : 1;

        // This list's rows are clicked on their linear1 child rather than on the row view itself.
        list.getChildAt(meridian).findViewById(R.id.linear1).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.option_play_resume);
        Intent[] player = new Intent[1];
        // Started activities are drained until one for ReeznPlayer shows up, since others may come
        // first; the one-element array lets the lambda keep what it found.
        TestUtil.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ReeznPlayer.class.getName())) player[0] = next;
            return player[0] != null;
        });
        Intent started = player[0];
        assertEquals("LiveHls", started.getStringExtra("MediaType"));
        assertEquals("lc101", started.getStringExtra("ChannelId"));
        assertFalse(started.getStringArrayListExtra("MediaUrls").isEmpty());

        // A saved channel that the channel list no longer has gets a notice, and no player.
        list.getChildAt(1 - meridian).findViewById(R.id.linear1).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.option_play_resume);
        // The missing channel is reported through the no_channel_found toast.
        TestUtil.waitFor(() -> app.getString(R.string.no_channel_found).equals(ShadowToast.getTextOfLatestToast()));

        // Here removal starts from a long click on the row, unlike the title list, where a plain
        // click opens the item dialog.
        list.getChildAt(1 - meridian).findViewById(R.id.linear1).performLongClick();
        click(ShadowDialog.getLatestDialog(), R.id.option_delete);
        click(ShadowDialog.getLatestDialog(), R.id.button_delete);
        assertEquals(1, list.getAdapter().getItemCount());
        String saved = ExternalWatchlistHelper.loadWatchlist(app, "reezn_favorites.json", "");
        assertTrue(saved.contains("Meridian News"));
        assertFalse(saved.contains("Gone Channel"));
    }
}
