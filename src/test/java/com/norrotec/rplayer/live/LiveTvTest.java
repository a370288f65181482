/*
 * Tests live TV in ReeznPlayer against the shared test server. openLiveTv opens it the way the TV
 * tab does, and the helpers read list counts, the single playing row and the current title. The
 * player rewrites its own intent extras (Title, ChannelId, CategoryName) as channels change, so
 * the tests read those extras to learn what is playing. Cases covered are the default channel,
 * next and previous, resuming the last channel, the side panel, the on-disk channel cache and its
 * version check, the adult warning, and favourites. The PlaylistManager cache is cleared before
 * each test.
 */
package com.norrotec.rplayer.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.mainfragments.LiveTvWatchlistFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.LiveTvLauncher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** D1, D2: live TV in the player (channel list, next and previous, last channel, adult warning) and favourites. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void freshChannels() {
        // Clearing the singleton's cache makes each test load channels, and the cache file the
        // database test reads, afresh.
        PlaylistManager.getInstance().invalidateCache();
    }

    /** Opens live TV the way the TV tab does, with no channel chosen. */
    static ActivityController<ReeznPlayer> openLiveTv() {
        // The wait requires both a Title extra and a non-empty category list, since the first
        // channel is chosen only after the lists load.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LiveTvLauncher.launch(host, null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<ReeznPlayer> controller = Robolectric.buildActivity(ReeznPlayer.class, intent).setup();
        TestUtil.waitFor(() -> controller.get().getIntent().getStringExtra("Title") != null
                && count(controller.get(), R.id.recyclerview_categories) > 0);
        return controller;
    }

    static int count(android.app.Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Returns 0 when the view or its adapter does not exist yet, so polling before loading
        // does not throw.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The one row of the list marked as playing; -1 when none is, or more than one. */
    static int marked(RecyclerView list) {
        int marked = -1;
        // Only attached children are scanned. For example, rows 0 and 1 with just 1 selected give
        // 1, while both selected give -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!list.getChildAt(i).isSelected()) continue;
            if (marked != -1) return -1;
            marked = list.getChildAdapterPosition(list.getChildAt(i));
        }
        return marked;
    }

    static String title(ReeznPlayer player) {
        // This returns the live channel name because the player updates the Title extra on its own
        // intent whenever it switches.
        return player.getIntent().getStringExtra("Title");
    }

    @Test
    public void liveTvPlaysTheFirstChannelSwitchesChannelsAndResumesTheLastOne() {
        ActivityController<ReeznPlayer> controller = openLiveTv();
        ReeznPlayer player = controller.get();
        assertEquals("Meridian News", title(player));
        assertEquals(1 + 7, count(player, R.id.recyclerview_categories)); // My list, then News ... Adult
        assertEquals(2, count(player, R.id.recyclerview_channels));      // the two News channels

        // On a phone in portrait the lists fill the space under the video, and a tap there plays a channel.
        View lists = player.findViewById(R.id.live_tv_playlist_container);
        assertTrue(lists.isShown());
        assertTrue(lists.getHeight() > 0);
        RecyclerView channels = player.findViewById(R.id.recyclerview_channels);
        TestUtil.waitFor(() -> channels.findViewHolderForAdapterPosition(1) != null);
        // The first channel starts out as the only row marked as playing.
        assertEquals(0, marked(channels));
        channels.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestUtil.waitFor(() -> "Civic 24".equals(title(player)) && marked(channels) == 1);
        player.findViewById(R.id.btn_next_channel).performClick();
        // wraps round within the category
        TestUtil.waitFor(() -> "Meridian News".equals(title(player)) && marked(channels) == 0);
        player.findViewById(R.id.btn_prev_channel).performClick();
        TestUtil.waitFor(() -> "Civic 24".equals(title(player)) && marked(channels) == 1);
        // The intent also carries the channel id, "lc102" for Civic 24.
        assertEquals("lc102", player.getIntent().getStringExtra("ChannelId"));
        // The player is torn down fully before reopening, so the fresh launch shows Civic 24, the
        // last channel, instead of the first.
        controller.pause().stop().destroy();

        ReeznPlayer again = openLiveTv().get();
        assertEquals("Civic 24", title(again));
    }

    @Test
    public void theChannelPanelListsTheCategoriesAndPlaysAChannel() {
        ReeznPlayer player = openLiveTv().get();
        // The playlist button adds the side panel fragment tagged livetv_side_menu; it is looked
        // up by that tag once it exists.
        player.findViewById(R.id.imageview_playlist).performClick();
        TestUtil.waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("livetv_side_menu") != null);
        View panel = player.getSupportFragmentManager().findFragmentByTag("livetv_side_menu").requireView();
        RecyclerView categories = panel.findViewById(R.id.recyclerview_categories);
        RecyclerView channels = panel.findViewById(R.id.recyclerview_channels);
        assertEquals("Meridian News", ((TextView) panel.findViewById(R.id.text_current_channel_name)).getText().toString());
        // The panel shows the same 8 categories and 2 News channels as the portrait lists.
        assertEquals(8, categories.getAdapter().getItemCount());
        assertEquals(2, channels.getAdapter().getItemCount());
        // A category named by a country code shows that country's name.
        categories.scrollToPosition(5);
        TestUtil.waitFor(() -> categories.findViewHolderForAdapterPosition(5) != null && "France".equals(((TextView)
                categories.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.category_name)).getText().toString()));
        categories.scrollToPosition(0);
        TestUtil.waitFor(() -> categories.findViewHolderForAdapterPosition(2) != null);

        categories.findViewHolderForAdapterPosition(2).itemView.performClick(); // Sports
        // Both the adapter count and the child count are awaited, so row 1's view holder exists
        // before it is clicked.
        TestUtil.waitFor(() -> channels.getAdapter().getItemCount() == 3 && channels.getChildCount() == 3);
        channels.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestUtil.waitFor(() -> "Arena Two".equals(title(player)));
        // Switching category also updates the CategoryName extra on the player's intent.
        assertEquals("Sports", player.getIntent().getStringExtra("CategoryName"));
    }

    @Test
    public void theChannelDatabaseIsCachedAndReusedWhileTheServerHasNoNewerOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, PlaylistsTest.categories().get("News").size());
        // After the load above, processed_fast_cache.json exists in the app's cache directory and
        // holds the processed lists.
        File cache = new File(context.getCacheDir(), "processed_fast_cache.json");
        String json = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        // The stored lastUpdated value begins with "v"; the third step edits that prefix.
        assertTrue(json.contains("\"lastUpdated\":\"v"));

        // Next start: the cached lists are used as they are, without a new download.
        PlaylistManager.getInstance().invalidateCache();
        // Only the cached name is changed. Reading "Civic 24 (cached)" back proves the file was
        // used without a new download.
        Files.write(cache.toPath(), json.replace("Civic 24", "Civic 24 (cached)").getBytes(StandardCharsets.UTF_8));
        assertEquals("Civic 24 (cached)", PlaylistsTest.categories().get("News").get(1).getName());

        // A cache of another database version is replaced by a full download.
        PlaylistManager.getInstance().invalidateCache();
        // Turning the "v" prefix into "old" marks the file as another version. The plain "Civic
        // 24" read back shows the file was discarded and the lists downloaded again.
        Files.write(cache.toPath(), json.replace("Civic 24", "Civic 24 (old)").replaceFirst("\"lastUpdated\":\"v", "\"lastUpdated\":\"old")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("Civic 24", PlaylistsTest.categories().get("News").get(1).getName());
    }

    @Test
    public void anAdultChannelAsksFirst() {
        ReeznPlayer player = openLiveTv().get();
        // Copies the current channel's extras and marks the channel as adult, so building a second
        // player from it raises the warning dialog during setup.
        Intent intent = new Intent(player, ReeznPlayer.class).putExtras(player.getIntent());
        intent.putExtra("Title", "After Hours").putExtra("isChannelAdult", true);
        Robolectric.buildActivity(ReeznPlayer.class, intent).setup();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        TextView text = warning.findViewById(R.id.warning_text);
        // The dialog's text matches the app's adult_content_warning_message string.
        assertEquals(player.getString(R.string.adult_content_warning_message), text.getText().toString());
    }

    @Test
    public void aFavouriteChannelShowsInMyListAndTheChannelPanel() {
        ReeznPlayer player = openLiveTv().get();
        // Saving writes the current channel to reezn_favorites.json; the file is polled until it
        // names "Meridian News".
        player.findViewById(R.id.btn_save).performClick();
        Context context = RuntimeEnvironment.getApplication();
        TestUtil.waitFor(() -> ExternalWatchlistHelper.loadWatchlist(context, "reezn_favorites.json", "{}")
                .contains("\"channelName\":\"Meridian News\""));

        LiveTvWatchlistFragment myList = new LiveTvWatchlistFragment();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, myList).commitNow();
        // A separately hosted LiveTvWatchlistFragment reads that file and shows exactly one saved
        // channel.
        TestUtil.waitFor(() -> count(host, R.id.recyclerview_livetv) == 1);
        assertTrue(TestUtil.texts(myList.requireView()).contains("Meridian News"));

        // Toggling again on the still-playing channel removes it, and the file no longer mentions
        // it.
        player.toggleFavoriteChannel();
        TestUtil.waitFor(() -> !ExternalWatchlistHelper.loadWatchlist(context, "reezn_favorites.json", "{}")
                .contains("Meridian News"));
    }
}
