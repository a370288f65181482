/*
 * Robolectric tests that drive PlaylistsManagerActivity to add custom M3U playlists by link or
 * from a file and to delete them, then reload channels through the PlaylistManager singleton to
 * check how those playlists appear as categories. The M3U lists come from the shared test server,
 * and the file test writes its own files into the cache directory. Because PlaylistManager is a
 * singleton that outlives a single test, its cache is invalidated before each test, so
 * categories() always reloads from what is saved at that moment.
 */
package com.norrotec.rplayer.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.settings.PlaylistsManagerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** D3: custom M3U playlists added by link or from a file, and deleted; their channels show among the categories. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Touches the shared test server once before any test, so baseUrl() is ready when the tests
     * build their playlist links.
     */
    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    /**
     * PlaylistManager keeps loaded channels across tests; without this a test could read
     * categories loaded by an earlier one.
     */
    @Before
    public void freshChannels() {
        PlaylistManager.getInstance().invalidateCache();
    }

    /** Loads the channels as the live TV screens do and returns the categories. */
    static Map<String, List<Channel>> categories() {
        // Null means the load has not finished, "ok" means success, and any other value is the
        // error message, so waitFor stops on either outcome and a failed load fails the assertion
        // with its message as the actual value.
        AtomicReference<String> result = new AtomicReference<>();
        PlaylistManager.getInstance().loadData(RuntimeEnvironment.getApplication(), new PlaylistManager.LoadCallback() {
            @Override public void onSuccess() { result.set("ok"); }
            @Override public void onError(String message) { result.set(message); }
            @Override public void onUpdateStarted() {}
        });
        TestUtil.waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
        return PlaylistManager.getInstance().getCombinedPlaylist();
    }

    /**
     * Clicks the import-by-link button, fills the newest dialog and confirms it; the dialog is
     * returned so callers can check whether it closed (valid input) or stayed open (an empty
     * field).
     */
    static Dialog addByLink(Activity activity, String name, String url) {
        activity.findViewById(R.id.btn_import_url).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_playlist_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.input_playlist_url)).setText(url);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        return dialog;
    }

    /**
     * A hidden list or one with no adapter counts as 0 rows, so "no playlists" reads the same
     * whichever way the screen shows it.
     */
    static int rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_playlists);
        return list.getVisibility() != View.VISIBLE || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void aPlaylistAddedByLinkShowsAmongTheCategoriesUntilDeleted() {
        PlaylistsManagerActivity activity = Robolectric.buildActivity(PlaylistsManagerActivity.class).setup().get();
        // Precondition: no saved playlists, so the empty-state text shows before anything is
        // added.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_empty_state).getVisibility());

        // A working link closes the dialog and adds exactly one row.
        Dialog dialog = addByLink(activity, "Community", TestUtil.server().baseUrl() + "playlists/community.m3u");
        assertFalse(dialog.isShowing());
        assertEquals(1, rows(activity));

        // "News" comes from the server's own channels, so the custom playlist is added beside them
        // rather than replacing them, under the name typed into the dialog.
        Map<String, List<Channel>> categories = categories();
        assertTrue(categories.containsKey("News"));
        List<Channel> community = categories.get("Community");
        // Index 1 is the second of three entries; its user agent and stream URL must carry over
        // from the M3U entry.
        assertEquals(3, community.size());
        assertEquals("Summit Weather", community.get(1).getName());
        assertEquals("CommunityBox/2.1", community.get(1).getUserAgent());
        assertTrue(community.get(1).getUrls().get(0).endsWith("/live/lc102/index.m3u8"));

        RecyclerView list = activity.findViewById(R.id.recyclerview_playlists);
        // Deleting row 0 leaves no rows, so the empty state returns, a toast confirms it, and a
        // fresh load no longer has the category.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_empty_state).getVisibility());
        assertEquals(activity.getString(R.string.playlist_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(categories().containsKey("Community"));
    }

    @Test
    public void aPlaylistFileIsCopiedInAndABadOneIsRefused() throws Exception {
        PlaylistsManagerActivity activity = Robolectric.buildActivity(PlaylistsManagerActivity.class).setup().get();
        Context context = RuntimeEnvironment.getApplication();
        // Two entries; the second puts commas inside the quoted group-title and inside the display
        // name, both of which a plain split on the first comma would cut.
        File good = new File(context.getCacheDir(), "travel.m3u");
        Files.write(good.toPath(), ("#EXTM3U\n#EXTINF:-1 tvg-id=\"f1\",Lighthouse Cam\n"
                + TestUtil.server().baseUrl() + "live/lc401/index.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"f2\" group-title=\"Coast, North\",Harbour, East Pier\n"
                + TestUtil.server().baseUrl() + "live/lc402/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        // Text with no M3U header or entries, which the import must refuse.
        File bad = new File(context.getCacheDir(), "notes.m3u");
        Files.write(bad.toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));

        // The bad file goes first, so the empty saved list afterwards shows that a refused file
        // leaves nothing behind.
        pick(activity, bad);
        assertEquals(activity.getString(R.string.playlist_import_error), ShadowToast.getTextOfLatestToast());
        assertTrue(CustomPlaylistHelper.getSavedPlaylists(context).isEmpty());

        pick(activity, good);
        assertEquals(activity.getString(R.string.playlist_import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity));
        assertTrue(CustomPlaylistHelper.getSavedPlaylists(context).get(0).url.startsWith("file://"));
        List<Channel> travel = categories().get("travel");
        assertEquals("Lighthouse Cam", travel.get(0).getName());
        // A comma inside a quoted attribute or in the name itself keeps the whole name.
        assertEquals("Harbour, East Pier", travel.get(1).getName());
    }

    /**
     * Clicks the import-file button, checks that it asked for ACTION_GET_CONTENT, and answers that
     * request with RESULT_OK and the file's URI, as if the user had chosen it.
     */
    private static void pick(Activity activity, File file) {
        activity.findViewById(R.id.btn_import_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void anEmptyFieldKeepsTheDialogAndAnUnreadableListIsLeftOut() {
        PlaylistsManagerActivity activity = Robolectric.buildActivity(PlaylistsManagerActivity.class).setup().get();
        // An empty URL keeps the dialog open and shows the please-provide-info toast instead of
        // saving.
        Dialog dialog = addByLink(activity, "Travel", "");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.please_provide_info), ShadowToast.getTextOfLatestToast());
        // Closes the kept dialog so the next addByLink picks up the new one it opens.
        dialog.dismiss();

        // The missing list is still saved, so there are 2 rows, but it is left out of the
        // categories while the other playlist and the server's "Sports" still load.
        addByLink(activity, "Gone", TestUtil.server().baseUrl() + "playlists/missing.m3u");
        addByLink(activity, "Travel", TestUtil.server().baseUrl() + "playlists/travel.m3u");
        assertEquals(2, rows(activity));
        Map<String, List<Channel>> categories = categories();
        assertFalse(categories.containsKey("Gone"));
        assertEquals(2, categories.get("Travel").size());
        assertTrue(categories.containsKey("Sports"));
    }
}
