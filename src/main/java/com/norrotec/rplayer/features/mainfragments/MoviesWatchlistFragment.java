/*
 * Shows the movie and show watchlist as a three-column grid, or an empty-state view when the list
 * is empty. A JSON array of string maps is read through ExternalWatchlistHelper on a background
 * thread and parsed with Gson. The result is posted to the main thread, where libraryList is
 * refilled and the adapter is notified. It loads when the view is created and again on every
 * resume after the first load has completed.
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
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.mylist.LibraryRecyclerAdapter;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoviesWatchlistFragment extends Fragment implements LibraryRecyclerAdapter.LibraryAdapterListener {

    private RecyclerView recyclerView;
    private View emptyStateView;
    private LibraryRecyclerAdapter adapter;
    /**
     * The adapter holds this same list; it is refilled in place, so notifyDataSetChanged shows new
     * rows.
     */
    private final List<Map<String, String>> libraryList = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set on the main thread when a load finishes; it keeps the first onResume, which follows
     * onViewCreated, from starting a second load at once.
     */
    private boolean isDataLoaded = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_library_movies, container, false);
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
        recyclerView = view.findViewById(R.id.recyclerview_movies);
        emptyStateView = view.findViewById(R.id.empty_state_movies);
        // Hidden until a load comes back empty.
        emptyStateView.setVisibility(View.GONE);

        TextView subtitle = emptyStateView.findViewById(R.id.empty_state_subtitle);
        subtitle.setText(getString(R.string.mylist_description_title));
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setHasFixedSize(true);

        adapter = new LibraryRecyclerAdapter(requireContext(), libraryList, this);
        recyclerView.setAdapter(adapter);
    }

    private void loadWatchlistData() {
        // Taken before the thread starts because requireContext throws once the fragment is
        // detached, and the thread may outlive it.
        final Context appContext = requireContext().getApplicationContext();
        new Thread(() -> {
            // The "[]" fallback parses to an empty list, giving the empty state.
            String jsonString = ExternalWatchlistHelper.loadWatchlist(appContext, "reezn_library.json", "[]");

            Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
            // Gson returns null for empty input, which the null check below handles the same as an
            // empty list.
            List<Map<String, String>> watchlist = new Gson().fromJson(jsonString, type);

            // List and view changes must happen on the main thread.
            mainHandler.post(() -> {
                isDataLoaded = true;

                if (watchlist != null && !watchlist.isEmpty()) {
                    libraryList.clear();
                    libraryList.addAll(watchlist);
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyStateView.setVisibility(View.GONE);
                } else {
                    libraryList.clear();
                    onLibraryEmpty();
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }).start();
    }

    @Override
    public void onLibraryEmpty() {
        recyclerView.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.VISIBLE);
    }
}
