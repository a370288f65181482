/*
 * Shows the live TV favourites as a three-column grid, or an empty-state view when there are none.
 * A JSON object is read through ExternalWatchlistHelper on a background thread and parsed with
 * Gson into a map of entries, and the map's values become the rows. The result is posted to the
 * main thread through mainHandler, where dataList and the views are changed. The first load starts
 * in onViewCreated; later loads run on each resume once a load has finished, so edits made
 * elsewhere appear when the page returns.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.mylist.FavtvAdapter;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.models.AppConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveTvWatchlistFragment extends Fragment implements FavtvAdapter.FavTvAdapterListener {

    private RecyclerView recyclerView;
    private View emptyStateView;
    private FavtvAdapter adapter;
    /**
     * The adapter holds this same list; it is cleared and refilled in place, so
     * notifyDataSetChanged is enough to show new rows without recreating the adapter.
     */
    private final List<Map<String, Object>> dataList = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set on the main thread when a load finishes; on first show onResume follows onViewCreated,
     * and this flag keeps it from starting a second load straight after the first.
     */
    private boolean isDataLoaded = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_library_livetv, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupRecyclerView();
        loadWatchlistData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isDataLoaded) {
            loadWatchlistData();
        }
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerview_livetv);
        emptyStateView = view.findViewById(R.id.empty_state_livetv);
        // Hidden until a load comes back empty, so it does not flash before data arrives.
        emptyStateView.setVisibility(View.GONE);

        TextView subtitle = emptyStateView.findViewById(R.id.empty_state_subtitle);
        subtitle.setText(getString(R.string.mylist_description_title_tv));
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setHasFixedSize(true);

        // Stays null when no app config with details is available, and the adapter is then given
        // null.
        String favtvBaseUrl = null; 

        AppConfigManager configManager = AppConfigManager.getInstance(requireContext());
        AppConfig appConfig = configManager.getAppConfig();
        if (appConfig != null && appConfig.appDetails != null) {
            // The config is only checked for presence; the URL itself comes from DomainHelper with
            // "channels/" appended.
            favtvBaseUrl = DomainHelper.getApiBaseUrlNative() + "channels/";
        }

        // The fragment is passed as the adapter's listener, which is how onFavTvEmpty can be
        // reached from the adapter.
        adapter = new FavtvAdapter(requireContext(), dataList, this, true, favtvBaseUrl);
        recyclerView.setAdapter(adapter);
    }

    private void loadWatchlistData() {
        // The application context is taken on the calling thread because requireContext throws
        // once the fragment is detached, and the worker thread may outlive the fragment.
        final Context appContext = requireContext().getApplicationContext();
        new Thread(() -> {
            // The "{}" fallback parses to an empty map, which leads to the empty state.
            String jsonString = ExternalWatchlistHelper.loadWatchlist(appContext, "reezn_favorites.json", "{}");

            // The TypeToken keeps the nested generic type at runtime; Gson fills the Object values
            // with strings, doubles, lists or maps depending on the JSON.
            Type type = new TypeToken<HashMap<String, Map<String, Object>>>() {}.getType();
            Map<String, Map<String, Object>> parsedMap;
            try {
                parsedMap = new Gson().fromJson(jsonString, type);
            } catch (JsonParseException e) {
                // Malformed JSON is treated like an empty list, showing the empty state instead of
                // killing the worker thread.
                parsedMap = null;
            }
            final Map<String, Map<String, Object>> watchlistMap = parsedMap;

            // Only parsing happens on the worker; list and view changes are made here on the main
            // thread.
            mainHandler.post(() -> {
                isDataLoaded = true;

                if (watchlistMap != null && !watchlistMap.isEmpty()) {
                    dataList.clear();
                    // Only the map values become rows and the keys are dropped; row order follows
                    // the map's iteration order, not the order in the file.
                    dataList.addAll(watchlistMap.values());
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyStateView.setVisibility(View.GONE);
                } else {
                    dataList.clear();
                    onFavTvEmpty();
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }).start();
    }

    @Override
    public void onFavTvEmpty() {
        // Also used by loadWatchlistData for the empty case.
        recyclerView.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.VISIBLE);
    }
}
