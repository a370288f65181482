/*
 * Drives the embedded live TV playlist from playlist load events. Each LoadCallback method hands
 * its work to the player's UI thread through a runnable. After a successful load,
 * buildPlaylistView builds the category map with a favorites tab first and picks the starting tab
 * and channel row from the player's channelCategory and MediaTitle. It then fills both
 * RecyclerViews. All state lives on the ReeznPlayer passed in: its ui views, its two adapters,
 * masterUrl and the current-channel fields.
 */
package com.norrotec.rplayer.features.player;

import android.view.View;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.models.Channel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class EmbeddedPlaylistCallback implements PlaylistManager.LoadCallback {
    final ReeznPlayer player;
    /**
     * Captured at construction and passed to the success runnable, so a rebuild after loading uses
     * this grouping mode.
     */
    final String groupingMode;

    public EmbeddedPlaylistCallback(ReeznPlayer player, String groupingMode) {
        this.player = player;
        this.groupingMode = groupingMode;
    }

    public static void updateCategoryChannels(EmbeddedPlaylistCallback callback, Map categories, String groupingMode, String category) {
        callback.applyCategoryChannels(categories, groupingMode, category);
    }

    public static void scrollChannelsTo(EmbeddedPlaylistCallback callback, int position) {
        callback.scrollChannels(position);
    }

    public static void loadPlaylistCategories(EmbeddedPlaylistCallback callback, String groupingMode) {
        callback.buildPlaylistView(groupingMode);
    }

    public static void showUpdatingState(EmbeddedPlaylistCallback callback) {
        callback.showUpdating();
    }

    public static void clearLoadingState(EmbeddedPlaylistCallback callback) {
        callback.resetLoadingUi();
    }

    public static void scrollCategoriesTo(EmbeddedPlaylistCallback callback, int position) {
        callback.scrollCategories(position);
    }

    /**
     * Clears the status text and hides the loading animation, skipping the animation when that
     * view is null.
     */
    private void resetLoadingUi() {
        this.player.ui.setLoadingStateText("");
        if (this.player.ui.lottie_playlist_loading != null) {
            this.player.ui.lottie_playlist_loading.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the channels of one category; an unknown category name leaves the channel list as it
     * is. The category name is passed as both the third and the fifth argument.
     */
    private void applyCategoryChannels(Map categories, String groupingMode, String category) {
        List list = (List) categories.get(category);
        if (list != null) {
            this.player.embeddedLiveTvAdapter.updateChannelsList(list, this.player.masterUrl, category, groupingMode, category);
        }
    }

    /**
     * Puts the item at position at the top edge (offset 0). A layout manager that is not a
     * LinearLayoutManager or a subclass leaves the list unscrolled.
     */
    private void scrollCategories(int position) {
        if (this.player.ui.recyclerview_categories.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) this.player.ui.recyclerview_categories.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Same as scrollCategories, applied to the channel list.
     */
    private void scrollChannels(int position) {
        if (this.player.ui.recyclerview_channels.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) this.player.ui.recyclerview_channels.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Runs on the UI thread after a load. It builds the categories in insertion order, chooses a
     * tab, installs a new CategoryAdapter and fills the channel adapter for that tab.
     */
    private void buildPlaylistView(String groupingMode) {
        int selectedTab;
        boolean found = false;
        this.player.ui.setLoadingStateText("");
        if (this.player.ui.lottie_playlist_loading != null) {
            this.player.ui.lottie_playlist_loading.setVisibility(View.GONE);
        }
        LinkedHashMap categories = new LinkedHashMap();
        ArrayList favoriteChannels = new ArrayList();
        // Favorites are a JSON object keyed by channel name. The default "{}" yields an empty map,
        // which leaves the favorites tab with no channels.
        String favoritesJson = ExternalWatchlistHelper.loadWatchlist(this.player, "reezn_favorites.json", "{}");
        Type type = new FavoritesTypeToken(this).getType();
        Map favorites = (Map) new Gson().fromJson(favoritesJson, type);
        if (favorites != null && !favorites.isEmpty()) {
            // Favorites keep the order of getAllChannels, not the JSON order, and match by exact,
            // case-sensitive name.
            for (Channel channel : PlaylistManager.getInstance().getAllChannels()) {
                if (favorites.containsKey(channel.getName())) {
                    favoriteChannels.add(channel);
                }
            }
        }
        // The favorites tab is inserted first. If the combined playlist has a category with the
        // same label, putAll replaces its list, but LinkedHashMap keeps that key at index 0.
        categories.put(this.player.getString(R.string.mylist_tab) != null ? this.player.getString(R.string.mylist_tab) : "Favorites", favoriteChannels);
        Map<String, List<Channel>> combinedPlaylist = PlaylistManager.getInstance().getCombinedPlaylist();
        if (combinedPlaylist != null) {
            categories.putAll(combinedPlaylist);
        }
        if (categories.isEmpty()) {
            return;
        }
        ArrayList categoryNames = new ArrayList(categories.keySet());
        int tab = 0;
        // A null or empty category, or "Full" in any case after trimming, selects index 0 without
        // marking a match, so the channel search below still runs. Otherwise names are compared
        // trimmed and case-insensitively; for example, channelCategory " News" matches the tab
        // "NEWS".
        if (this.player.channelCategory == null || this.player.channelCategory.isEmpty() || "Full".equalsIgnoreCase(this.player.channelCategory.trim())) {
            selectedTab = 0;
        } else {
            int index = 0;
            while (true) {
                if (index >= categoryNames.size()) {
                    selectedTab = 0;
                    break;
                } else if (((String) categoryNames.get(index)).trim().equalsIgnoreCase(this.player.channelCategory.trim())) {
                    selectedTab = index;
                    found = true;
                    break;
                } else {
                    index++;
                }
            }
        }
        // Fall back to the category that contains the current channel
        if (!found && this.player.MediaTitle != null) {
            // Tabs are scanned in display order, and the first one holding a channel whose trimmed
            // name equals MediaTitle, ignoring case, wins. A favorite channel therefore selects
            // the favorites tab, since that tab is checked first.
            while (true) {
                if (tab >= categoryNames.size()) {
                    break;
                }
                List channels = (List) categories.get(categoryNames.get(tab));
                if (channels != null) {
                    Iterator it = channels.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (this.player.MediaTitle.trim().equalsIgnoreCase(((Channel) it.next()).getName().trim())) {
                            selectedTab = tab;
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
                tab++;
            }
        }
        // With no match selectedTab stays 0, the favorites tab.
        String selectedCategory = (String) categoryNames.get(selectedTab);
        // Each rebuild creates a new CategoryAdapter that replaces the previous one; both the
        // adapter and its click forwarder receive this same categories map and grouping mode.
        this.player.embeddedCategoryAdapter = new CategoryAdapter(this.player, categoryNames, categories, selectedTab, groupingMode, new CategoryClickForwarder(this, categories, groupingMode));
        this.player.ui.recyclerview_categories.setAdapter(this.player.embeddedCategoryAdapter);
        // View.post queues the runnable on the UI thread to run after the current pass, once the
        // new adapter has been set; it receives the selected tab index.
        this.player.ui.recyclerview_categories.post(new EmbeddedPlaylistScrollRunnable(this, selectedTab, 0));
        List selectedChannels = (List) categories.get(selectedCategory);
        if (selectedChannels != null) {
            this.player.embeddedLiveTvAdapter.updateChannelsList(selectedChannels, this.player.masterUrl, selectedCategory, groupingMode, selectedCategory);
            if (this.player.MediaTitle != null) {
                // Only the first row whose name matches MediaTitle (trimmed, case-insensitive)
                // gets a posted runnable; with no match, nothing is posted for the channel list.
                for (int position = 0; position < selectedChannels.size(); position++) {
                    if (this.player.MediaTitle.trim().equalsIgnoreCase(((Channel) selectedChannels.get(position)).getName().trim())) {
                        this.player.ui.recyclerview_channels.post(new EmbeddedPlaylistScrollRunnable(this, position, 1));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows the loading state with the updating-playlist text; buildPlaylistView clears this text
     * when it runs.
     */
    private void showUpdating() {
        this.player.ui.showLoading(true);
        this.player.ui.setLoadingStateText(this.player.getString(R.string.updating_playlist));
    }

    /**
     * Each callback posts its work with runOnUiThread, which runs it at once when already on the
     * UI thread and otherwise queues it. The error message itself is not passed on.
     */
    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onError(String message) {
        this.player.runOnUiThread(new EmbeddedPlaylistStateRunnable(this, 0));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onUpdateStarted() {
        this.player.runOnUiThread(new EmbeddedPlaylistStateRunnable(this, 1));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onSuccess() {
        this.player.runOnUiThread(new PlayerCallbackRunnable(5, this, this.groupingMode));
    }

    /**
     * Subclassing TypeToken keeps the generic type HashMap<String, Map<String, Object>> at
     * runtime, so Gson can parse the favorites object together with its nested values.
     */
    static class FavoritesTypeToken extends TypeToken<HashMap<String, Map<String, Object>>> {
        final EmbeddedPlaylistCallback callback;

        public FavoritesTypeToken(EmbeddedPlaylistCallback callback) {
            this.callback = callback;
        }
    }
}
