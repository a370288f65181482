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

/**
 * Playlist load handler that builds the embedded category and channel lists for the player screen.
 */
class EmbeddedPlaylistCallback implements PlaylistManager.LoadCallback {
    final ReeznPlayer player;
    final String groupingMode;

    public EmbeddedPlaylistCallback(ReeznPlayer player, String groupingMode) {
        this.player = player;
        this.groupingMode = groupingMode;
    }

    /**
     * Static entry points forwarding to the private UI methods.
     */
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

    private void resetLoadingUi() {
        this.player.ui.setLoadingStateText("");
        if (this.player.ui.lottie_playlist_loading != null) {
            // 8 is View.GONE.
            this.player.ui.lottie_playlist_loading.setVisibility(View.GONE);
        }
    }

    private void applyCategoryChannels(Map categories, String groupingMode, String category) {
        // A category name not in the map leaves the channel list unchanged.
        List list = (List) categories.get(category);
        if (list != null) {
            this.player.embeddedLiveTvAdapter.updateChannelsList(list, this.player.masterUrl, category, groupingMode, category);
        }
    }

    private void scrollCategories(int position) {
        // Only a LinearLayoutManager can scroll with an offset; any other manager leaves the list
        // where it is. Offset 0 puts the item at the top.
        if (this.player.ui.recyclerview_categories.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) this.player.ui.recyclerview_categories.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    private void scrollChannels(int position) {
        if (this.player.ui.recyclerview_channels.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) this.player.ui.recyclerview_channels.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Builds the tabs with favorites first, then the combined playlist, and picks the starting tab
     * and channel from channelCategory and MediaTitle.
     */
    private void buildPlaylistView(String groupingMode) {
        ArrayList arrayList;
        Map map;
        int i;
        boolean found = false;
        this.player.ui.setLoadingStateText("");
        if (this.player.ui.lottie_playlist_loading != null) {
            this.player.ui.lottie_playlist_loading.setVisibility(View.GONE);
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        ArrayList arrayList2 = new ArrayList();
        // Favorites are stored as JSON keyed by channel name; "{}" is the default when nothing is
        // saved.
        String stringPref = ExternalWatchlistHelper.loadWatchlist(this.player, "reezn_favorites.json", "{}");
        Type type = new FavoritesTypeToken(this).getType();
        Map map2 = (Map) new Gson().fromJson(stringPref, type);
        // A missing or empty favorites map leaves the favorites tab with no channels.
        if (map2 != null && !map2.isEmpty()) {
            for (Channel channel : PlaylistManager.getInstance().getAllChannels()) {
                // Matching is by exact channel name, so every channel sharing a favorite's name is
                // included.
                if (map2.containsKey(channel.getName())) {
                    arrayList2.add(channel);
                }
            }
        }
        // Favorites go in first so they are tab 0; LinkedHashMap keeps insertion order.
        linkedHashMap.put(this.player.getString(R.string.mylist_tab) != null ? this.player.getString(R.string.mylist_tab) : "Favorites", arrayList2);
        Map<String, List<Channel>> combinedPlaylist = PlaylistManager.getInstance().getCombinedPlaylist();
        if (combinedPlaylist != null) {
            // A playlist category with the same name as the favorites tab replaces its list but
            // keeps position 0.
            linkedHashMap.putAll(combinedPlaylist);
        }
        if (linkedHashMap.isEmpty()) {
            return;
        }
        ArrayList arrayList3 = new ArrayList(linkedHashMap.keySet());
        int i2 = 0;
        // No category, an empty one, or "Full" starts at tab 0 without setting found, so the
        // search by MediaTitle below still runs.
        if (this.player.channelCategory == null || this.player.channelCategory.isEmpty() || "Full".equalsIgnoreCase(this.player.channelCategory.trim())) {
            arrayList = arrayList3;
            map = linkedHashMap;
            i = 0;
        } else {
            int i3 = 0;
            while (true) {
                // Category names match trimmed and ignoring case; no match leaves tab 0 and found
                // false.
                if (i3 >= arrayList3.size()) {
                    i = 0;
                    arrayList = arrayList3;
                    map = linkedHashMap;
                    break;
                } else if (((String) arrayList3.get(i3)).trim().equalsIgnoreCase(this.player.channelCategory.trim())) {
                    arrayList = arrayList3;
                    map = linkedHashMap;
                    i = i3;
                    found = true;
                    break;
                } else {
                    i3++;
                }
            }
        }
        // Fall back to the category that contains the current channel
        if (!found && this.player.MediaTitle != null) {
            while (true) {
                if (i2 >= arrayList.size()) {
                    break;
                }
                // Takes the first tab, in order, holding a channel named like MediaTitle, so a
                // favorite resolves to the favorites tab.
                List list = (List) map.get(arrayList.get(i2));
                if (list != null) {
                    Iterator it = list.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (this.player.MediaTitle.trim().equalsIgnoreCase(((Channel) it.next()).getName().trim())) {
                            i = i2;
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
                i2++;
            }
        }
        // With no match i stays 0, the favorites tab.
        String str2 = (String) arrayList.get(i);
        this.player.embeddedCategoryAdapter = new CategoryAdapter(this.player, arrayList, map, i, groupingMode, new CategoryClickForwarder(this, map, groupingMode));
        this.player.ui.recyclerview_categories.setAdapter(this.player.embeddedCategoryAdapter);
        // Posted so it runs after the RecyclerView has taken the new adapter.
        this.player.ui.recyclerview_categories.post(new EmbeddedPlaylistScrollRunnable(this, i, 0));
        List list2 = (List) map.get(str2);
        if (list2 != null) {
            this.player.embeddedLiveTvAdapter.updateChannelsList(list2, this.player.masterUrl, str2, groupingMode, str2);
            if (this.player.MediaTitle != null) {
                for (int i4 = 0; i4 < list2.size(); i4++) {
                    // Only the first channel with that name is used; the method returns once its
                    // position is posted.
                    if (this.player.MediaTitle.trim().equalsIgnoreCase(((Channel) list2.get(i4)).getName().trim())) {
                        this.player.ui.recyclerview_channels.post(new EmbeddedPlaylistScrollRunnable(this, i4, 1));
                        return;
                    }
                }
            }
        }
    }

    private void showUpdating() {
        this.player.ui.showLoading(true);
        this.player.ui.setLoadingStateText(this.player.getString(R.string.updating_playlist));
    }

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
     * Captures the full generic type for Gson, which erasure would otherwise lose.
     */
    static class FavoritesTypeToken extends TypeToken<HashMap<String, Map<String, Object>>> {
        final EmbeddedPlaylistCallback callback;

        public FavoritesTypeToken(EmbeddedPlaylistCallback callback) {
            this.callback = callback;
        }
    }
}
