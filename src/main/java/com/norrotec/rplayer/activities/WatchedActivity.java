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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import noxid.fox.sckit.VMPPBridge;

/**
 * Shows watch history as a two-column grid; the list is reloaded on every resume so entries
 * recorded elsewhere appear on return.
 */
public class WatchedActivity extends AppCompatActivity {

    private SharedPreferences watched_data;
    private final List<Map<String, String>> watchedList = new ArrayList<>();
    private WatchedAdapter adapter;

    private RecyclerView recyclerView;
    private ImageView backButton;
    private ImageView deleteHistoryButton;
    private LinearLayout emptyStateContainer;

    private void clearWatchHistory() {
        VMPPBridge.invoke(7042, new Object[]{this});}

    private void loadWatchedHistory() {
        VMPPBridge.invoke(7043, new Object[]{this});}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VMPPBridge.invoke(7055, new Object[]{this, savedInstanceState});}

    private void setupRecyclerView() {
        // The adapter copies watchedList at construction, so later changes to watchedList reach
        // the grid only through adapter.updateData.
        adapter = new WatchedAdapter(this, watchedList);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void handleClearHistoryClick(View v) {
        showClearHistoryConfirmation();
    }

    private void showClearHistoryConfirmation() {
        VMPPBridge.invoke(7051, new Object[]{this});}

    private void handleBackClick(View v) {
        finish();
    }

    private static void handleDismiss(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * History is cleared before the dialog is dismissed, so the dialog stays up while the clear
     * runs.
     */
    private void handleConfirmClear(AlertDialog dialog, View v) {
        clearWatchHistory();
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        // super.onResume must come first, as required for activity lifecycle callbacks.
        super.onResume();
        loadWatchedHistory();
    }

    /**
     * Static forwarders take the activity explicitly so callers can reach these private handlers.
     */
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
