/*
 * Shows the watch history, stored as a JSON list of string maps under the "watched_data"
 * preferences key, in a two-column grid, and lets the user clear it after a confirmation dialog.
 * onCreate binds the views and builds the adapter, and onResume reloads the list from preferences
 * each time the screen comes back. Clearing removes the key and reloads, which switches the screen
 * between the grid and the empty-state view. Click listeners go through static helpers back to
 * private instance handlers.
 */
package com.norrotec.rplayer.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WatchedActivity extends AppCompatActivity {

    private SharedPreferences watched_data;
    /**
     * Reused buffer: it is cleared and refilled on every load, and the adapter keeps its own copy
     * of it.
     */
    private final List<Map<String, String>> watchedList = new ArrayList<>();
    private WatchedAdapter adapter;

    private RecyclerView recyclerView;
    private ImageView backButton;
    private ImageView deleteHistoryButton;
    private LinearLayout emptyStateContainer;

    private void clearWatchHistory() {
        // With the key removed, the next read falls back to "[]", which is an empty list.
        watched_data.edit().remove("watched_data").apply();
        loadWatchedHistory();
    }

    private void loadWatchedHistory() {
        List<Map<String, String>> history;
        try {
            // Malformed JSON is caught and treated like no history; a null result from fromJson is
            // handled the same way below.
            history = new Gson().fromJson(watched_data.getString("watched_data", "[]"), new WatchedHistoryType(this).getType());
        } catch (JsonSyntaxException e) {
            history = null;
        }
        watchedList.clear();
        if (history != null) {
            watchedList.addAll(history);
        }
        adapter.updateData(watchedList);

        // Exactly one of the empty-state container and the grid is visible.
        boolean isEmpty = watchedList.isEmpty();
        emptyStateContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watched);
        // The preferences file and the key inside it share the name watched_data.
        watched_data = getSharedPreferences("watched_data", MODE_PRIVATE);

        recyclerView = findViewById(R.id.recyclerview_watched);
        backButton = findViewById(R.id.img_back);
        deleteHistoryButton = findViewById(R.id.img_delete_history);
        emptyStateContainer = findViewById(R.id.container_empty);

        // The adapter must exist before onResume runs loadWatchedHistory, which calls
        // adapter.updateData.
        setupRecyclerView();
        backButton.setOnClickListener(v -> onBackClick(this, v));
        deleteHistoryButton.setOnClickListener(v -> onClearHistoryClick(this, v));
    }

    private void setupRecyclerView() {
        adapter = new WatchedAdapter(this, watchedList);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void handleClearHistoryClick(View v) {
        showClearHistoryConfirmation();
    }

    private void showClearHistoryConfirmation() {
        View view = getLayoutInflater().inflate(R.layout.sheet_clear_history, null);
        // The dialog is created before its button listeners so that each lambda can capture it and
        // dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.text_confirm_clear).setOnClickListener(v -> onConfirmClearHistory(this, dialog, v));
        view.findViewById(R.id.text_cancel).setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }

    private void handleBackClick(View v) {
        finish();
    }

    private static void handleDismiss(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void handleConfirmClear(AlertDialog dialog, View v) {
        clearWatchHistory();
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes written to the preferences while this screen
        // was not in front.
        loadWatchedHistory();
    }

    public static void onBackClick(WatchedActivity watchedActivity, View v) {
        watchedActivity.handleBackClick(v);
    }

    public static void onClearHistoryClick(WatchedActivity watchedActivity, View v) {
        watchedActivity.handleClearHistoryClick(v);
    }

    public static void onConfirmClearHistory(WatchedActivity watchedActivity, AlertDialog dialog, View v) {
        watchedActivity.handleConfirmClear(dialog, v);
    }

    public static void dismissDialog(AlertDialog dialog, View v) {
        handleDismiss(dialog, v);
    }
}
