package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import noxid.fox.sckit.VMPPBridge;

/**
 * Sheet listing subtitle and audio tracks, kept in step with PlayerSubtitleViewModel through the
 * observers set up in setupLists and setupObservers.
 */
public class PlayerSubtitleFragment extends Fragment {

    // Views
    private RecyclerView recyclerSubtitles;
    private RecyclerView recyclerAudio;
    private PlayerSubtitleViewModel viewModel;

    // Lists
    private final List<String> currentSubtitleList = new ArrayList<>();
    private final List<String> currentAudioList = new ArrayList<>();
    private TrackAdapter subtitleAdapter;
    private TrackAdapter audioAdapter;

    // File Picker
    private ActivityResultLauncher<Intent> filePickerLauncher;

    // Sync dialog views
    private TextView dialogTextviewManualOffset;
    private TextView dialogTextviewFixResult;

    public static PlayerSubtitleFragment newInstance() {
        return new PlayerSubtitleFragment();
    }

    // Track list adapter
    public static class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
        public interface OnTrackClickListener { void onTrackClick(int newIndex); }
        private final List<String> items;
        private int selectedIndex;
        private final OnTrackClickListener listener;
        /**
         * The list is kept by reference, not copied. The fragment clears and refills it, then
         * calls notifyDataSetChanged.
         */
        public TrackAdapter(List<String> items, int initialIndex, OnTrackClickListener listener) { this.items = items; this.selectedIndex = initialIndex; this.listener = listener; }
        public static class TrackViewHolder extends RecyclerView.ViewHolder {
            TextView textName; ImageView imgCheck;
            public TrackViewHolder(@NonNull View itemView) { super(itemView); imgCheck = itemView.findViewById(R.id.img_check); textName = itemView.findViewById(R.id.text_track_name); }
        }
        @NonNull @Override public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_row, parent, false);
            return new TrackViewHolder(view);
        }
        @Override public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
            String item = items.get(position); holder.textName.setText(item);
            boolean isSelected;
            if (position == selectedIndex) {
                isSelected = true;
            } else {
                isSelected = false;
            }
            if (isSelected) {
                holder.imgCheck.setVisibility(View.VISIBLE); holder.textName.setTypeface(null, Typeface.BOLD);
            } else {
                holder.imgCheck.setVisibility(View.INVISIBLE); holder.textName.setTypeface(null, Typeface.NORMAL);
            }
            holder.itemView.setBackgroundResource(R.drawable.tv_focus_background); holder.itemView.setFocusable(true);
            if (holder.itemView.hasFocus()) {
                holder.textName.setTextColor(Color.BLACK); holder.imgCheck.setColorFilter(Color.BLACK);
            } else {
                holder.textName.setTextColor(isSelected ? Color.WHITE : Color.parseColor("#AAAAAA")); holder.imgCheck.clearColorFilter();
            }
            // isSelected is fixed at bind time. This stays correct because setSelectedIndex
            // rebinds the affected rows.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> applyRowFocus(holder, isSelected, v, hasFocus));
            // The holder's current position is read at click time because the bound position can
            // go stale after the list changes.
            holder.itemView.setOnClickListener(v -> handleRowClick(holder, v));
        }
        static void applyRowFocus(TrackViewHolder holder, boolean isSelected, View v, boolean hasFocus) {
            if (hasFocus) { holder.textName.setTextColor(Color.BLACK); holder.imgCheck.setColorFilter(Color.BLACK); }
            else { holder.textName.setTextColor(isSelected ? Color.WHITE : Color.parseColor("#AAAAAA")); holder.imgCheck.clearColorFilter(); }
        }
        void handleRowClick(TrackViewHolder holder, View v) { listener.onTrackClick(holder.getAdapterPosition()); }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Both the old and the new row are rebound so that only one check mark shows. If the index
         * is unchanged, the same row is simply rebound twice.
         */
        public void setSelectedIndex(int index) { int old = selectedIndex; selectedIndex = index; notifyItemChanged(old); notifyItemChanged(selectedIndex); }
    }

    // Body runs through VMPPBridge
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        VMPPBridge.invoke(7992, new Object[]{this, savedInstanceState});
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_subtitleoptions, container, false);
    }

    // Body runs through VMPPBridge
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        VMPPBridge.invoke(7995, new Object[]{this, view, savedInstanceState});
    }

    private void setupLists() {
        LinearLayoutManager layoutManagerSub = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override public View onInterceptFocusSearch(View focused, int dir) {
                // Focus stays on the last row when moving down. Returning null leaves every other
                // move to the default focus search.
                if (dir == View.FOCUS_DOWN && getPosition(focused) == getItemCount() - 1) return focused;
                return null;
            }
        };
        recyclerSubtitles.setLayoutManager(layoutManagerSub);
        subtitleAdapter = new TrackAdapter(currentSubtitleList, 0, index -> onSubtitleIndexSelected(this, index));
        recyclerSubtitles.setAdapter(subtitleAdapter);

        LinearLayoutManager layoutManagerAudio = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override public View onInterceptFocusSearch(View focused, int dir) {
                if (dir == View.FOCUS_DOWN && getPosition(focused) == getItemCount() - 1) return focused;
                // Pressing left from the audio list closes the sheet.
                if (dir == View.FOCUS_LEFT) { dismissFragment(); return focused; }
                return null;
            }
        };
        recyclerAudio.setLayoutManager(layoutManagerAudio);
        audioAdapter = new TrackAdapter(currentAudioList, 0, index -> onAudioTrackIndexSelected(this, index));
        recyclerAudio.setAdapter(audioAdapter);
    }

    private void setupObservers() {
        // Observers are bound to the view lifecycle, so they stop when the view is destroyed.
        viewModel.getAvailableSubtitles().observe(getViewLifecycleOwner(), subs -> onSubtitlesAvailable(this, subs));
        viewModel.getSubtitlesEnabled().observe(getViewLifecycleOwner(), enabled -> onSubtitlesEnabledChanged(this, enabled));
        viewModel.getSelectedLanguage().observe(getViewLifecycleOwner(), lang -> onSelectedLanguageChanged(this, lang));
        viewModel.getAvailableAudioTracks().observe(getViewLifecycleOwner(), tracks -> onAudioTracksChanged(this, tracks));
        viewModel.getSelectedAudioTrackIndex().observe(getViewLifecycleOwner(), this::handleAudioSelectedIndex);
        viewModel.getSubtitleOffset().observe(getViewLifecycleOwner(), offset -> onSubtitleOffsetChanged(this, offset));
    }

    // Body runs through VMPPBridge
    private void showImportDialog() {
        VMPPBridge.invoke(7971, new Object[]{this});
    }

    // Body runs through VMPPBridge
    private void importSubtitleFromUri(Uri uri, String name) {
        VMPPBridge.invoke(7965, new Object[]{this, uri, name});
    }

    // Body runs through VMPPBridge
    private void showSyncDialog() {
        VMPPBridge.invoke(7983, new Object[]{this});
    }

    // Body runs through VMPPBridge
    private void triggerSmartSync() {
        VMPPBridge.invoke(7987, new Object[]{this});
    }

    // Static entry points used by the listener and observer objects
    public static void onNoOpClick(View v) {}
    public static void onSubtitlesAvailable(PlayerSubtitleFragment fragment, List<SubtitleInfo> subs) { fragment.refreshSubtitleList(subs); }
    public static void onSubtitlesEnabledChanged(PlayerSubtitleFragment fragment, Boolean enabled) { fragment.handleSubtitlesEnabled(enabled); }
    public static void onSelectedLanguageChanged(PlayerSubtitleFragment fragment, String lang) { fragment.handleLanguageChanged(lang); }
    public static void onAudioTracksChanged(PlayerSubtitleFragment fragment, List<String> tracks) { fragment.handleAudioTracks(tracks); }
    /**
     * Null indexes are ignored, and so are updates that arrive before setupLists has created the
     * adapter.
     */
    private void handleAudioSelectedIndex(Integer index) { if (index != null && audioAdapter != null) audioAdapter.setSelectedIndex(index); }
    public static void onSubtitleOffsetChanged(PlayerSubtitleFragment fragment, Long offset) { fragment.handleOffset(offset); }
    public static void openFilePicker(PlayerSubtitleFragment fragment, DialogInterface d, int w) { fragment.handleOpenFilePicker(d, w); }
    public static void importFromUrl(PlayerSubtitleFragment fragment, EditText et, DialogInterface d, int w) { fragment.handleImportUrl(et, d, w); }
    public static void onFilePicked(PlayerSubtitleFragment fragment, ActivityResult result) { fragment.handleFilePickResult(result); }
    public static void onSyncClick(PlayerSubtitleFragment fragment, View v) { fragment.handleSyncClick(v); }
    public static void onImportClick(PlayerSubtitleFragment fragment, View v) { fragment.handleImportClick(v); }
    public static void onFocusAudio(PlayerSubtitleFragment fragment, View v) { fragment.handleFocusAudio(v); }
    public static void onDismissClick(PlayerSubtitleFragment fragment, View v) { fragment.handleDismiss(v); }
    public static void onSubtitleIndexSelected(PlayerSubtitleFragment fragment, int index) { fragment.handleSubtitleIndex(index); }
    public static void onAudioTrackIndexSelected(PlayerSubtitleFragment fragment, int index) { fragment.handleAudioIndex(index); }

    private void refreshSubtitleList(List<SubtitleInfo> subs) {
        currentSubtitleList.clear();
        // Row 0 is always the "no subtitle" entry. handleSubtitleIndex treats index 0 as "off",
        // and updateSubtitleSelection falls back to it.
        currentSubtitleList.add(getString(R.string.no_subtitle));
        if (subs != null) {
            for (SubtitleInfo info : subs) {
                // Null names and repeated names are skipped, so indexOf in updateSubtitleSelection
                // maps each language to a single row.
                if (info.originalDisplayName != null && !currentSubtitleList.contains(info.originalDisplayName)) currentSubtitleList.add(info.originalDisplayName);
            }
        }
        subtitleAdapter.notifyDataSetChanged();
        updateSubtitleSelection();
    }
    private void handleLanguageChanged(String lang) { updateSubtitleSelection(); }
    private void handleSubtitlesEnabled(Boolean enabled) { updateSubtitleSelection(); }
    private void handleAudioTracks(List<String> tracks) {
        // A null or empty track list becomes a single placeholder row, so the audio list never
        // shows empty.
        currentAudioList.clear(); if (tracks == null || tracks.isEmpty()) currentAudioList.add(getString(R.string.quality_auto)); else currentAudioList.addAll(tracks);
        if (audioAdapter != null) audioAdapter.notifyDataSetChanged();
    }
    /**
     * A null offset is shown as zero.
     */
    private void handleOffset(Long val) { updateSyncTexts(val != null ? val : 0); }
    /**
     * Blank input is ignored, and surrounding spaces are trimmed before the text is parsed as a
     * URI.
     */
    private void handleImportUrl(EditText input, DialogInterface d, int w) { final String url = input.getText().toString().trim(); if (!url.isEmpty()) importSubtitleFromUri(Uri.parse(url), "External URL"); }
    private void handleOpenFilePicker(DialogInterface d, int w) { final Intent intent = new Intent(Intent.ACTION_GET_CONTENT); intent.setType("*/*"); filePickerLauncher.launch(intent); }
    /**
     * A cancelled pick, or one that returns no data, closes the sheet. An OK result with no URI
     * does nothing.
     */
    private void handleFilePickResult(ActivityResult result) { if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) { final Uri uri = result.getData().getData(); if (uri != null) importSubtitleFromUri(uri, "Local File"); } else dismissFragment(); }
    private void handleSyncClick(View v) { showSyncDialog(); }
    private void handleImportClick(View v) { showImportDialog(); }
    /**
     * Focus goes to the first audio row if one is laid out, otherwise to the given view if it is
     * visible. Nothing happens once the fragment is detached.
     */
    private void handleFocusAudio(View btn) { if (isAdded()) { if (recyclerAudio != null && recyclerAudio.getChildCount() > 0) recyclerAudio.getChildAt(0).requestFocus(); else if (btn != null && btn.getVisibility() == View.VISIBLE) btn.requestFocus(); } }
    private void handleDismiss(View v) { dismissFragment(); }
    private void handleSubtitleIndex(int newSelectedIndex) {
        // The language is set before enabling so that an update reacting to "enabled" already
        // finds the language to match. Index 0 clears the language, because "off" has no language.
        if (newSelectedIndex == 0) { viewModel.setSubtitlesEnabled(false); viewModel.setSelectedLanguage(null); }
        else { viewModel.setSelectedLanguage(currentSubtitleList.get(newSelectedIndex)); viewModel.setSubtitlesEnabled(true); }
    }
    private void handleAudioIndex(int newSelectedIndex) {
        viewModel.setSelectedAudioTrackIndex(newSelectedIndex);
        // The bounds check guards only the saved preference. The selected index is sent to the
        // view model before this check.
        if (newSelectedIndex < currentAudioList.size()) {
            String name = currentAudioList.get(newSelectedIndex);

            // Remember the chosen track name as the user's preference
            requireContext().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_audio_track_name", name)
                    .apply();
        }
        if (getActivity() instanceof ReeznPlayer) ((ReeznPlayer) getActivity()).onAudioTrackSelected(newSelectedIndex, currentAudioList.get(newSelectedIndex));
        dismissFragment();
    }

    private void updateSubtitleSelection() {
        boolean isEnabled = Boolean.TRUE.equals(viewModel.getSubtitlesEnabled().getValue());
        String currentLang = viewModel.getSelectedLanguage().getValue();
        int displayIndex = 0;
        // Display falls back to row 0 when subtitles are off, no language is set, or the language
        // is not in the list. An example is a name that dropped out after a refresh.
        if (isEnabled && currentLang != null) { int foundIndex = currentSubtitleList.indexOf(currentLang); if (foundIndex != -1) displayIndex = foundIndex; }
        subtitleAdapter.setSelectedIndex(displayIndex);
    }

    public void dismissFragment() {
        // The isAdded check comes first because getParentFragmentManager throws when the fragment
        // is not attached.
        if (isAdded() && getParentFragmentManager() != null) getParentFragmentManager().popBackStack();
    }

    private void updateSyncTexts(long offsetMs) {
        // Locale.US keeps the dot as the decimal separator. For example, 1500 ms gives "+1.5 s"
        // and -2000 ms gives "-2.0 s".
        String text = String.format(Locale.US, "%+.1f s", (double)offsetMs / 1000.0);
        if (dialogTextviewManualOffset != null) dialogTextviewManualOffset.setText(text);
        if (dialogTextviewFixResult != null) {
            // A zero offset shows the synced text instead of "+0.0 s".
            if (offsetMs == 0) dialogTextviewFixResult.setText(R.string.synced);
            else dialogTextviewFixResult.setText(text);
        }
    }
}
