/*
 * Shows a live-TV menu beside the player, with a list of categories and a list of channels. The
 * categories come from the PlaylistManager combined playlist, with a favorites list placed first.
 * newInstance packs the arguments and onCreate reads them back. onViewCreated shrinks the player,
 * wires D-pad focus between the two lists, creates an empty LiveTvAdapter and starts
 * fetchLiveChannels, which builds the UI at once from cache or after a load. Tapping a category
 * refills the channel adapter, and picking a channel hands it to the ReeznPlayer activity.
 * onDestroyView expands the player again.
 */
package com.norrotec.rplayer.features.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ChannelClickListener so the LiveTvAdapter created in onViewCreated reports channel
 * picks back to onPlayChannel.
 */
public class PlayerLiveTvFragment extends Fragment implements LiveTvAdapter.ChannelClickListener {
    RecyclerView categoryRecyclerView;
    RecyclerView channelRecyclerView;
    CategoryAdapter categoryAdapter;
    LiveTvAdapter liveTvAdapter;
    ProgressBar loadingView;
    private TextView textCurrentChannel;
    /**
     * Starts as the activity intent's "Title" extra and changes on each new pick; used to choose
     * the category, scroll the channel list and route focus.
     */
    String currentPlayingChannelName;
    private String masterUrl;
    private static String ARG_GRAVITY_OPTION = "gravity_option";
    private static String ARG_MASTER_URL = "master_url";
    private static String ARG_CATEGORY_NAME = "category_name";
    private static String ARG_FILTER_TAG = "filter_tag";
    /**
     * Load callbacks are posted through this main-looper handler so that view and Toast work runs
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String categoryName;
    private String filterTag;
    private TextView textChannelsHeader;
    private int gravityOption;

    public PlayerLiveTvFragment() {
    }

    /**
     * Values go into the arguments Bundle rather than fields so they survive fragment recreation;
     * onCreate reads them back under the same keys.
     */
    public static PlayerLiveTvFragment newInstance(int gravityOption, String masterUrl, String categoryName, String filterTag) {
        PlayerLiveTvFragment fragment = new PlayerLiveTvFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GRAVITY_OPTION, gravityOption);
        args.putString(ARG_MASTER_URL, masterUrl);
        args.putString(ARG_CATEGORY_NAME, categoryName);
        args.putString(ARG_FILTER_TAG, filterTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the fields stay null or 0; a null masterUrl then makes onViewCreated
        // skip the adapter and hide the loader.
        if (args != null) {
            gravityOption = args.getInt(ARG_GRAVITY_OPTION);
            masterUrl = args.getString(ARG_MASTER_URL);
            categoryName = args.getString(ARG_CATEGORY_NAME);
            filterTag = args.getString(ARG_FILTER_TAG);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_livetv_menu,
                container,
                false);
    }

    @Override
    public void onDestroyView() {
        // Undoes the shrinkPlayerView call made in onViewCreated.
        super.onDestroyView();
        // Player view ko wapas expand karein jab ye fragment hat jaye
        if (getActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) getActivity()).expandPlayerView();
        }
    }

    @Override
    public void onPlayChannel(Channel channel) {
        // Current channel playback check
        if (currentPlayingChannelName != null &&
                currentPlayingChannelName.equalsIgnoreCase(channel.getName())) {
            dismissFragment();
            return;
        }

        // Update local reference aur Fragment UI
        currentPlayingChannelName = channel.getName();
        if (textCurrentChannel != null) {
            textCurrentChannel.setText(currentPlayingChannelName);
        }

        // Adapter ko current channel batayein
        if (liveTvAdapter != null) {
            // Lets the adapter mark the new channel as the current one.
            liveTvAdapter.setCurrentChannelName(currentPlayingChannelName);
        }

        // Player activity ko naya channel pass karein
        if (requireActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) requireActivity()).playNewChannel(channel);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Player shrink karein
        if (getActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) getActivity()).shrinkPlayerView();
        }

        // UI components find karein (IDs layout se match honi chahiye)
        categoryRecyclerView = view.findViewById(R.id.recyclerview_categories);
        channelRecyclerView = view.findViewById(R.id.recyclerview_channels);
        loadingView = view.findViewById(R.id.lottie_playlist_loading);
        textCurrentChannel = view.findViewById(R.id.text_current_channel_name);

        // Get current playing title from Activity intent
        currentPlayingChannelName = requireActivity().getIntent().getStringExtra("Title");
        if (currentPlayingChannelName != null && textCurrentChannel != null) {
            textCurrentChannel.setText(currentPlayingChannelName);
        }

        // Category List Setup
        LinearLayoutManager catLayoutManager = new LinearLayoutManager(requireContext()) {
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_RIGHT) {
                    if (liveTvAdapter != null) {
                        int targetPos = liveTvAdapter.getChannelPosition(currentPlayingChannelName);
                        if (targetPos == -1) targetPos = 0;
                        // The channel list's layout manager is set later in this method, which
                        // runs before any key press can reach this search.
                        View targetView = channelRecyclerView.getLayoutManager().findViewByPosition(targetPos);
                        if (targetView != null) return targetView;
                        channelRecyclerView.scrollToPosition(targetPos);
                        return channelRecyclerView;
                    }
                }
                return null;
            }
        };
        categoryRecyclerView.setLayoutManager(catLayoutManager);
        categoryRecyclerView.setHasFixedSize(true);

        // Channels List Setup
        LinearLayoutManager channelLayoutManager = new LinearLayoutManager(requireContext()) {
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                // Pressing left returns to the highlighted category row if it is on screen.
                // Pressing right on a channel closes the menu and returns the focused view, so
                // focus does not move first.
                if (direction == View.FOCUS_LEFT) {
                    if (categoryAdapter != null) {
                        int activeCatPos = categoryAdapter.getSelectedPosition();
                        if (activeCatPos != RecyclerView.NO_POSITION) {
                            View targetView = categoryRecyclerView.getLayoutManager().findViewByPosition(activeCatPos);
                            if (targetView != null) return targetView;
                        }
                    }
                } else if (direction == View.FOCUS_RIGHT) {
                    dismissFragment();
                    return focused;
                }
                return null;
            }
        };
        channelRecyclerView.setLayoutManager(channelLayoutManager);
        channelRecyclerView.setHasFixedSize(true);

        // Back Key Safety
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Only the key-up of Back is handed to the activity's back handling and consumed; the
        // key-down returns false and passes through.
        view.setOnKeyListener((v, keyCode, event) -> {
            final int action = event.getAction();

            if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                return true;
            }

            return false;
        });

        // Adapter Setup (Empty state)
        if (masterUrl != null && !masterUrl.isEmpty()) {
            liveTvAdapter = new LiveTvAdapter(requireContext(),
                    new ArrayList<>(),
                    masterUrl,
                    categoryName,
                    currentPlayingChannelName,
                    true,
                    "COMBINED",
                    filterTag,
                    this); // this == ChannelClickListener

            channelRecyclerView.setAdapter(liveTvAdapter);

            // Data fetch shuru karein
            fetchLiveChannels();
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds the map in insertion order, so the favorites tab is always index 0 and the playlist
     * categories follow in the manager's order.
     */
    final void buildLiveTvUI() {
        // Favorites come first, then the playlist categories, as in the player's embedded lists.
        Map<String, List<Channel>> allData = new LinkedHashMap<>();
        List<Channel> favorites = new ArrayList<>();
        String favoritesJson = ExternalWatchlistHelper.loadWatchlist(requireContext(), "reezn_favorites.json", "{}");
        // The favorites file is a JSON object keyed by channel name, and only its keys are used;
        // the "{}" default yields an empty map.
        Map<String, Map<String, Object>> favoritesMap = new Gson().fromJson(favoritesJson, new NestedMapTypeToken(this).getType());
        if (favoritesMap != null && !favoritesMap.isEmpty()) {
            // Favorites follow playlist order, not watchlist order, and every playlist channel
            // with a favorited name is added.
            for (Channel channel : PlaylistManager.getInstance().getAllChannels()) {
                if (favoritesMap.containsKey(channel.getName())) favorites.add(channel);
            }
        }
        allData.put(getString(R.string.mylist_tab), favorites);
        // A playlist category with the same name as the favorites tab replaces that tab's list but
        // keeps its first position in the LinkedHashMap.
        allData.putAll(PlaylistManager.getInstance().getCombinedPlaylist());
        List<String> categories = new ArrayList<>(allData.keySet());

        // The category given, then the filter tag, then the one holding the playing channel.
        int selected = -1;
        // Precedence is categoryName, then filterTag, and the first match wins, because the
        // selected == -1 guard stops both loops. Matching ignores case and whitespace: filterTag
        // "Sports\n News" selects "sports news".
        for (String wanted : new String[]{categoryName, filterTag}) {
            for (int i = 0; selected == -1 && wanted != null && i < categories.size(); i++) {
                if (normalizeText(categories.get(i)).equalsIgnoreCase(normalizeText(wanted))) selected = i;
            }
        }
        // Fallback that picks the first category containing the playing channel; favorites are
        // scanned first, so a favorited channel selects that tab.
        for (int i = 0; selected == -1 && currentPlayingChannelName != null && i < categories.size(); i++) {
            for (Channel channel : allData.get(categories.get(i))) {
                if (normalizeText(channel.getName()).equalsIgnoreCase(normalizeText(currentPlayingChannelName))) {
                    selected = i;
                    break;
                }
            }
        }
        // Index 0 is the favorites tab, which is always present even when it is empty.
        if (selected == -1) selected = 0;

        // Each category tap in CategoryAdapter goes back to updateChannelHeader, which swaps the
        // channel list.
        categoryAdapter = new CategoryAdapter(requireContext(), categories, allData, selected, "COMBINED",
                category -> updateChannelHeader(allData, category));
        categoryRecyclerView.setAdapter(categoryAdapter);
        updateChannelHeader(allData, categories.get(selected));
        scrollCategoryList(selected);
        // Looked up after updateChannelHeader has loaded the selected category, so the position
        // refers to the list now shown.
        int channelPosition = liveTvAdapter.getChannelPosition(currentPlayingChannelName);
        scrollChannelList(channelPosition != -1 ? channelPosition : 0);
    }

    /**
     * When the cache is non-empty the UI is built synchronously; otherwise the loader shows until
     * PlaylistManager reports success or error.
     */
    private void fetchLiveChannels() {
        // Check if cache exists
        Map<String, List<Channel>> cached = PlaylistManager.getInstance().getCombinedPlaylist();
        if (cached == null || cached.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            PlaylistManager.getInstance().loadData(requireContext(), new PlaylistManager.LoadCallback() {
                @Override
                public void onUpdateStarted() {}
                @Override public void onSuccess() {
                    mainHandler.post(new PlayerLiveTvRunnable(PlayerLiveTvFragment.this, 1));
                }

                @Override public void onError(String msg) {
                    mainHandler.post(new PlayerLiveTvRunnable(PlayerLiveTvFragment.this, 0));
                }
            });
        } else {
            buildLiveTvUI();
        }
    }

    // Reached through PlayerLiveTvRunnable
    void hideLoadingAndBuildUI() {
        loadingView.setVisibility(View.GONE);
        buildLiveTvUI();
    }

    // Reached through PlayerLiveTvRunnable
    void showLoadError() {
        loadingView.setVisibility(View.GONE);
        Toast.makeText(requireContext(), "Error loading channels", Toast.LENGTH_SHORT).show();
    }

    private void updateChannelHeader(Map<String, List<Channel>> allData, String selectedCategory) {
        if (textChannelsHeader != null) {
            textChannelsHeader.setText(selectedCategory);
        }
        // Null for a category name not in the map, in which case the channel list keeps its
        // current contents.
        List<Channel> categoryChannels = allData.get(selectedCategory);
        if (categoryChannels != null) {
            liveTvAdapter.updateChannelsList(categoryChannels, masterUrl, selectedCategory, "COMBINED", selectedCategory);
        }
    }

    private void scrollCategoryList(int position) {
        // Category shift logic: Ensure fragment is alive
        if (isAdded() && categoryRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) categoryRecyclerView.getLayoutManager();
            // Offset 0 puts the chosen row at the top edge of the list.
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    private void focusChannelAt(int position) {
        // findViewByPosition is null for rows not laid out, and then nothing is focused.
        View targetView = channelRecyclerView.getLayoutManager().findViewByPosition(position);
        if (targetView != null) {
            targetView.requestFocus();
            targetView.setSelected(true);
        }
    }

    private void scrollChannelList(final int position) {
        // Channel shift logic: Ensure fragment is alive
        if (isAdded() && channelRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) channelRecyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);

            // The 200 ms delay gives the scroll time to lay out the target row before
            // focusChannelAt looks it up.
            channelRecyclerView.postDelayed(() -> focusChannelAt(position), 200);
        }
    }

    private String normalizeText(String input) {
        if (input == null) return "";
        // Folds line breaks and runs of whitespace into single spaces and trims, so " News\r\n  24
        // " becomes "News 24"; null becomes "".
        return input.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("\\s+", " ").trim();
    }

    public void dismissFragment() {
        // Safety check before firing transaction
        if (isAdded() && getParentFragmentManager() != null) {
            // Pops the top back-stack entry of the parent manager; the isAdded check skips this
            // once the fragment is detached.
            getParentFragmentManager().popBackStack();
        }
    }
}
