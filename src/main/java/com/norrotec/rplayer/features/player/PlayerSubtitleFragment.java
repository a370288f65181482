/*
 * Shows a sheet with a subtitle list and an audio-track list, both tied to an activity-scoped
 * PlayerSubtitleViewModel. LiveData observers rebuild the lists and move the check mark, and row
 * clicks write the choice back to the view model. Subtitles can also be imported from a URL or a
 * picked file: the bytes are read on a background thread, checked for a known subtitle format,
 * copied into the subtitle cache directory and handed to the view model on the main thread. A sync
 * dialog shifts the subtitle offset in fixed steps, or asks the view model to auto-fix the
 * selected subtitle at the current playback position and reports the outcome through
 * SubtitleSyncCallback.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.SubtitleCache;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;


/**
 * The fragment keeps its own copies of the track names in two lists, and each adapter reads those
 * lists directly, so every change to them must be followed by an adapter notify call.
 */
public class PlayerSubtitleFragment extends Fragment {

    // Views
    private RecyclerView recyclerSubtitles;
    private RecyclerView recyclerAudio;
    /**
     * Obtained from the activity's ViewModelProvider, so the same instance is shared with the host
     * activity and any other fragment scoped to it.
     */
    private PlayerSubtitleViewModel viewModel;

    // Lists
    private final List<String> currentSubtitleList = new ArrayList<>();
    /**
     * Passed to the adapter without copying. Clearing and refilling it changes what the adapter
     * shows, but the RecyclerView only redraws after a notify call.
     */
    private final List<String> currentAudioList = new ArrayList<>();
    private TrackAdapter subtitleAdapter;
    private TrackAdapter audioAdapter;

    // File Picker
    private ActivityResultLauncher<Intent> filePickerLauncher;

    // Sync dialog views
    private TextView dialogTextviewManualOffset;
    /**
     * These are non-null only while the sync dialog is open. The dialog's dismiss listener resets
     * them to null, and updateSyncTexts then skips the text update.
     */
    private TextView dialogTextviewFixResult;

    public static PlayerSubtitleFragment newInstance() {
        return new PlayerSubtitleFragment();
    }

    // Track list adapter
    public static class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
        public interface OnTrackClickListener { void onTrackClick(int newIndex); }
        /**
         * This is the fragment's own list object, so the adapter sees every change the fragment
         * makes to it.
         */
        private final List<String> items;
        /**
         * Single selection: only the row at this index gets the check icon and bold text.
         */
        private int selectedIndex;
        private final OnTrackClickListener listener;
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
            // Rows are recycled, so every visual property is set again on each bind, whichever
            // branch runs.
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
            // A recycled row may already hold D-pad focus when it is rebound, so the focused
            // colours are applied at bind time as well as in the focus listener.
            if (holder.itemView.hasFocus()) {
                holder.textName.setTextColor(Color.BLACK); holder.imgCheck.setColorFilter(Color.BLACK);
            } else {
                // Unfocused rows use white text when selected and mid-grey text otherwise.
                holder.textName.setTextColor(isSelected ? Color.WHITE : Color.parseColor("#AAAAAA")); holder.imgCheck.clearColorFilter();
            }
            // isSelected is captured when the row is bound. setSelectedIndex re-notifies both the
            // old and the new row, so both are rebound and their captured value stays current.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> applyRowFocus(holder, isSelected, v, hasFocus));
            holder.itemView.setOnClickListener(v -> handleRowClick(holder, v));
        }
        static void applyRowFocus(TrackViewHolder holder, boolean isSelected, View v, boolean hasFocus) {
            if (hasFocus) { holder.textName.setTextColor(Color.BLACK); holder.imgCheck.setColorFilter(Color.BLACK); }
            else { holder.textName.setTextColor(isSelected ? Color.WHITE : Color.parseColor("#AAAAAA")); holder.imgCheck.clearColorFilter(); }
        }
        /**
         * Reads the adapter position at click time rather than the bound position, because rows
         * can move. It ignores NO_POSITION, which is reported while a row is being removed or laid
         * out.
         */
        void handleRowClick(TrackViewHolder holder, View v) { int pos = holder.getAdapterPosition(); if (pos != RecyclerView.NO_POSITION) listener.onTrackClick(pos); }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Rebinds both the previously checked row and the new one. For example, moving from 0 to 3
         * notifies rows 0 and 3. If the index does not change, the same row is simply notified
         * twice.
         */
        public void setSelectedIndex(int index) { int old = selectedIndex; selectedIndex = index; notifyItemChanged(old); notifyItemChanged(selectedIndex); }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(PlayerSubtitleViewModel.class);
        // Activity-result launchers must be registered before the fragment is started, which is
        // why this happens in onCreate rather than on a click.
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onFilePicked(this, result));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_subtitleoptions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerSubtitles = view.findViewById(R.id.recycler_subtitles);
        recyclerAudio = view.findViewById(R.id.recycler_audio);
        View btnImport = view.findViewById(R.id.btn_import_subtitle);
        View btnSync = view.findViewById(R.id.btn_open_sync_settings);
        View btnClose = view.findViewById(R.id.btn_close_menu);
        // findViewById returns null when an id is absent from the layout, so each button is
        // optional.
        if (btnImport != null) btnImport.setOnClickListener(v -> onImportClick(this, v));
        if (btnSync != null) btnSync.setOnClickListener(v -> onSyncClick(this, v));
        if (btnClose != null) btnClose.setOnClickListener(v -> onDismissClick(this, v));
        // A click listener makes the root view clickable, so taps on empty parts of the sheet are
        // consumed instead of reaching views underneath it.
        view.setOnClickListener(PlayerSubtitleFragment::onNoOpClick);

        // The lists must be set up before the observers, because LiveData delivers any current
        // value as soon as observe is called, and refreshSubtitleList uses subtitleAdapter without
        // a null check.
        setupLists();
        setupObservers();

        if (getActivity() instanceof ReeznPlayer && ((ReeznPlayer) getActivity()).isTv) {
            // Posted so that focus is requested after the first layout pass, when the audio
            // RecyclerView can have child rows.
            view.post(() -> onFocusAudio(this, btnImport));
        }
    }

    private void setupLists() {
        LinearLayoutManager layoutManagerSub = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override public View onInterceptFocusSearch(View focused, int dir) {
                // Pressing down on the last row returns the focused view, so focus stays in the
                // list instead of leaving it. Returning null lets the default focus search run.
                if (dir == View.FOCUS_DOWN && getPosition(focused) == getItemCount() - 1) return focused;
                return null;
            }
        };
        recyclerSubtitles.setLayoutManager(layoutManagerSub);
        // Starts with row 0 checked. refreshSubtitleList always reserves row 0 for the "no
        // subtitle" entry.
        subtitleAdapter = new TrackAdapter(currentSubtitleList, 0, index -> onSubtitleIndexSelected(this, index));
        recyclerSubtitles.setAdapter(subtitleAdapter);

        LinearLayoutManager layoutManagerAudio = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override public View onInterceptFocusSearch(View focused, int dir) {
                if (dir == View.FOCUS_DOWN && getPosition(focused) == getItemCount() - 1) return focused;
                // Pressing left inside the audio list closes the whole sheet and keeps focus where
                // it is.
                if (dir == View.FOCUS_LEFT) { dismissFragment(); return focused; }
                return null;
            }
        };
        recyclerAudio.setLayoutManager(layoutManagerAudio);
        audioAdapter = new TrackAdapter(currentAudioList, 0, index -> onAudioTrackIndexSelected(this, index));
        recyclerAudio.setAdapter(audioAdapter);
    }

    private void setupObservers() {
        // Uses the view lifecycle owner, so the observers are removed when the view is destroyed
        // and never touch stale views.
        viewModel.getAvailableSubtitles().observe(getViewLifecycleOwner(), subs -> onSubtitlesAvailable(this, subs));
        viewModel.getSubtitlesEnabled().observe(getViewLifecycleOwner(), enabled -> onSubtitlesEnabledChanged(this, enabled));
        viewModel.getSelectedLanguage().observe(getViewLifecycleOwner(), lang -> onSelectedLanguageChanged(this, lang));
        viewModel.getAvailableAudioTracks().observe(getViewLifecycleOwner(), tracks -> onAudioTracksChanged(this, tracks));
        viewModel.getSelectedAudioTrackIndex().observe(getViewLifecycleOwner(), this::handleAudioSelectedIndex);
        viewModel.getSubtitleOffset().observe(getViewLifecycleOwner(), offset -> onSubtitleOffsetChanged(this, offset));
    }

    private void showImportDialog() {
        final EditText input = new EditText(requireContext());
        input.setHint("https://");
        input.setSingleLine(true);
        // Converts 20 dp to pixels. At a density of 2.0 this gives 40 px on the sides and 20 px on
        // top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(requireContext());
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(input);

        // An AlertDialog closes after any of its buttons is pressed. The cancel button has no
        // listener, so it only closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.import_subtitle)
                .setMessage(R.string.import_description)
                .setView(container)
                .setPositiveButton(R.string.import_url, (d, w) -> importFromUrl(this, input, d, w))
                .setNeutralButton(R.string.import_file, (d, w) -> openFilePicker(this, d, w))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void importSubtitleFromUri(Uri uri, String name) {
        // The worker thread keeps only the application context, and the main-looper handler brings
        // the result back to the UI thread.
        final Context context = requireContext().getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File saved = null;
            Exception error = null;
            try {
                byte[] data;
                // A missing scheme becomes an empty string, so that URI is opened through the
                // content resolver.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
                if (scheme.equals("http") || scheme.equals("https")) {
                    Request request = new Request.Builder().url(uri.toString()).build();
                    try (Response response = new OkHttpClient().newCall(request).execute()) {
                        // Any non-success status is turned into an exception carrying its code,
                        // for example "HTTP 404". That message ends up in the error toast.
                        if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
                        data = response.body().bytes();
                    }
                } else {
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        // ContentResolver.openInputStream may return null, and this is treated as
                        // a read failure.
                        if (in == null) throw new IOException("Unreadable file");
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                        data = out.toByteArray();
                    }
                }
                // The bytes are decoded only to detect the format. The original bytes are what
                // gets written to disk.
                String text = new String(data, StandardCharsets.UTF_8);
                String extension;
                // The order of checks matters. A WebVTT file also contains "-->", so checking for
                // SRT first would mislabel it, and ASS is recognised by its "[Events]" section
                // before the arrow test.
                if (text.trim().startsWith("WEBVTT")) extension = ".vtt";
                else if (text.contains("[Events]")) extension = ".ass";
                else if (text.contains("-->")) extension = ".srt";
                else throw new IOException("Not a subtitle file");
                // The current time in milliseconds makes each cached file name distinct, so
                // repeated imports do not overwrite one another.
                saved = new File(SubtitleCache.get(context), "imported_" + System.currentTimeMillis() + extension);
                try (FileOutputStream out = new FileOutputStream(saved)) {
                    out.write(data);
                }
            } catch (Exception e) {
                // Every failure is caught here, including network, file and format errors and an
                // unparsable URL rejected by the request builder, and is reported later on the
                // main thread.
                error = e;
            }
            final File file = saved;
            final Exception failure = error;
            handler.post(() -> {
                // The fragment may have been removed while the download was running. In that case
                // the result is dropped.
                if (!isAdded()) return;
                if (failure != null) {
                    Toast.makeText(context, "Error: " + failure.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                String fileName = uri.getLastPathSegment();
                // Example: name "Local File" with last path segment "movie.srt" gives "Local File
                // (movie.srt)". Without a segment, only the name is used.
                String displayName = fileName != null && !fileName.isEmpty() ? name + " (" + fileName + ")" : name;
                viewModel.addImportedSubtitle(new SubtitleInfo(null, displayName, Uri.fromFile(file).toString(), name));
                Toast.makeText(context, R.string.toast_subtitle_set, Toast.LENGTH_SHORT).show();
                dismissFragment();
            });
        }).start();
    }

    private void showSyncDialog() {
        // In fullscreen the sheet closes and the host activity shows its floating sync controls
        // instead of this dialog.
        if (getActivity() instanceof ReeznPlayer && ((ReeznPlayer) getActivity()).ui.isFullscreen()) {
            ReeznPlayer player = (ReeznPlayer) getActivity();
            dismissFragment();
            player.showFloatingSyncControls();
            return;
        }
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialoge_subtitle_sync, null);
        dialogTextviewManualOffset = dialogView.findViewById(R.id.dialog_textview_manual_offset);
        dialogTextviewFixResult = dialogView.findViewById(R.id.dialog_textview_fix_result);
        Long offset = viewModel.getSubtitleOffset().getValue();
        // If no offset has been published yet, the dialog starts from zero.
        updateSyncTexts(offset != null ? offset : 0L);

        final AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(dialogView).create();
        // A tap shifts the offset by one second and a long press by half a second. Returning true
        // from the long-press listeners consumes the press, so the tap action does not also run.
        dialogView.findViewById(R.id.dialog_btn_sync_minus).setOnClickListener(v -> viewModel.adjustOffset(-1000L));
        dialogView.findViewById(R.id.dialog_btn_sync_plus).setOnClickListener(v -> viewModel.adjustOffset(1000L));
        dialogView.findViewById(R.id.dialog_btn_sync_minus).setOnLongClickListener(v -> {
            viewModel.adjustOffset(-500L);
            return true;
        });
        dialogView.findViewById(R.id.dialog_btn_sync_plus).setOnLongClickListener(v -> {
            viewModel.adjustOffset(500L);
            return true;
        });
        dialogView.findViewById(R.id.dialog_btn_sync_reset).setOnClickListener(v -> {
            viewModel.resetSync();
            Toast.makeText(requireContext(), R.string.sync_reset, Toast.LENGTH_SHORT).show();
        });
        // Tapping this row starts the automatic fix instead of a manual step.
        dialogView.findViewById(R.id.dialog_linear_subtitlesync).setOnClickListener(v -> triggerSmartSync());
        dialogView.findViewById(R.id.btn_close_sync_dialog).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> {
            dialogTextviewManualOffset = null;
            dialogTextviewFixResult = null;
        });
        dialog.show();
    }

    private void triggerSmartSync() {
        // Finds the selected subtitle's URL by matching the selected language against
        // originalDisplayName, the same value the list displays. The first match wins.
        String selected = viewModel.getSelectedLanguage().getValue();
        List<SubtitleInfo> subs = viewModel.getAvailableSubtitles().getValue();
        String url = null;
        if (selected != null && subs != null) {
            for (SubtitleInfo info : subs) {
                if (selected.equals(info.originalDisplayName)) {
                    url = info.url;
                    break;
                }
            }
        }
        if (url == null) {
            Toast.makeText(requireContext(), R.string.toast_no_subtitle_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The framework AlertDialog works as a progress indicator that the user cannot cancel.
        // Only SubtitleSyncCallback dismisses it.
        android.app.AlertDialog progressDialog = new android.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.fixing)
                .setMessage(getString(R.string.fixing))
                .setCancelable(false)
                .show();
        // The position falls back to 0 when the host is not the player activity.
        long position = getActivity() instanceof ReeznPlayer ? ((ReeznPlayer) getActivity()).getCurrentPosition() : 0L;
        // The handler is bound to the main looper, so the callback can post its UI work there.
        viewModel.fixCurrentSubtitle(requireContext(), url, position, new SubtitleSyncCallback(this, new Handler(Looper.getMainLooper()), progressDialog));
    }

    // Static entry points used by the listener and observer objects
    public static void onNoOpClick(View v) {}
    public static void onSubtitlesAvailable(PlayerSubtitleFragment fragment, List<SubtitleInfo> subs) { fragment.refreshSubtitleList(subs); }
    public static void onSubtitlesEnabledChanged(PlayerSubtitleFragment fragment, Boolean enabled) { fragment.handleSubtitlesEnabled(enabled); }
    public static void onSelectedLanguageChanged(PlayerSubtitleFragment fragment, String lang) { fragment.handleLanguageChanged(lang); }
    public static void onAudioTracksChanged(PlayerSubtitleFragment fragment, List<String> tracks) { fragment.handleAudioTracks(tracks); }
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

    /**
     * Rebuilds the list with row 0 reserved for "no subtitle". Null and duplicate names are
     * skipped, so subs named A, B and A give [no subtitle, A, B].
     */
    private void refreshSubtitleList(List<SubtitleInfo> subs) {
        currentSubtitleList.clear();
        currentSubtitleList.add(getString(R.string.no_subtitle));
        if (subs != null) {
            for (SubtitleInfo info : subs) {
                if (info.originalDisplayName != null && !currentSubtitleList.contains(info.originalDisplayName)) currentSubtitleList.add(info.originalDisplayName);
            }
        }
        // Row indexes may have shifted, so the check mark is recomputed right after the redraw.
        subtitleAdapter.notifyDataSetChanged();
        updateSubtitleSelection();
    }
    private void handleLanguageChanged(String lang) { updateSubtitleSelection(); }
    private void handleSubtitlesEnabled(Boolean enabled) { updateSubtitleSelection(); }
    private void handleAudioTracks(List<String> tracks) {
        // An empty or null track list still shows one "auto" row, so the audio list is never
        // empty.
        currentAudioList.clear(); if (tracks == null || tracks.isEmpty()) currentAudioList.add(getString(R.string.quality_auto)); else currentAudioList.addAll(tracks);
        if (audioAdapter != null) audioAdapter.notifyDataSetChanged();
    }
    private void handleOffset(Long val) { updateSyncTexts(val != null ? val : 0); }
    /**
     * Blank input is ignored. The dialog closes anyway because it is an AlertDialog button.
     */
    private void handleImportUrl(EditText input, DialogInterface d, int w) { final String url = input.getText().toString().trim(); if (!url.isEmpty()) importSubtitleFromUri(Uri.parse(url), "External URL"); }
    /**
     * Accepts any MIME type. The content is checked by text sniffing in importSubtitleFromUri.
     */
    private void handleOpenFilePicker(DialogInterface d, int w) { final Intent intent = new Intent(Intent.ACTION_GET_CONTENT); intent.setType("*/*"); filePickerLauncher.launch(intent); }
    /**
     * A cancelled pick, or one with no data, closes the sheet.
     */
    private void handleFilePickResult(ActivityResult result) { if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) { final Uri uri = result.getData().getData(); if (uri != null) importSubtitleFromUri(uri, "Local File"); } else dismissFragment(); }
    private void handleSyncClick(View v) { showSyncDialog(); }
    private void handleImportClick(View v) { showImportDialog(); }
    /**
     * Focuses the first audio row if one exists, and otherwise falls back to the import button
     * while it is visible.
     */
    private void handleFocusAudio(View btn) { if (isAdded()) { if (recyclerAudio != null && recyclerAudio.getChildCount() > 0) recyclerAudio.getChildAt(0).requestFocus(); else if (btn != null && btn.getVisibility() == View.VISIBLE) btn.requestFocus(); } }
    private void handleDismiss(View v) { dismissFragment(); }
    private void handleSubtitleIndex(int newSelectedIndex) {
        // Row 0 turns subtitles off and clears the language. Any other row uses its displayed name
        // as the selected language.
        if (newSelectedIndex == 0) { viewModel.setSubtitlesEnabled(false); viewModel.setSelectedLanguage(null); }
        else { viewModel.setSelectedLanguage(currentSubtitleList.get(newSelectedIndex)); viewModel.setSubtitlesEnabled(true); }
    }
    private void handleAudioIndex(int newSelectedIndex) {
        // The index is stored in the view model before the preference write and the host
        // notification.
        viewModel.setSelectedAudioTrackIndex(newSelectedIndex);
        if (newSelectedIndex < currentAudioList.size()) {
            String name = currentAudioList.get(newSelectedIndex);

            // Remember the chosen track name as the user's preference
            requireContext().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_audio_track_name", name)
                    .apply();
        }
        // The host player activity receives both the index and the displayed name of the chosen
        // track.
        if (getActivity() instanceof ReeznPlayer) ((ReeznPlayer) getActivity()).onAudioTrackSelected(newSelectedIndex, currentAudioList.get(newSelectedIndex));
        dismissFragment();
    }

    /**
     * Row 0 stays checked unless subtitles are enabled and the selected language appears in the
     * list. For example, enabled with "B" in [no subtitle, A, B] checks row 2.
     */
    private void updateSubtitleSelection() {
        boolean isEnabled = Boolean.TRUE.equals(viewModel.getSubtitlesEnabled().getValue());
        String currentLang = viewModel.getSelectedLanguage().getValue();
        int displayIndex = 0;
        if (isEnabled && currentLang != null) { int foundIndex = currentSubtitleList.indexOf(currentLang); if (foundIndex != -1) displayIndex = foundIndex; }
        subtitleAdapter.setSelectedIndex(displayIndex);
    }

    public void dismissFragment() {
        // Closes the sheet by popping the parent fragment manager's back stack, and does this only
        // while the fragment is attached.
        if (isAdded() && getParentFragmentManager() != null) getParentFragmentManager().popBackStack();
    }

    private void updateSyncTexts(long offsetMs) {
        // Formats milliseconds as signed seconds with one decimal: 1500 gives "+1.5 s", -500 gives
        // "-0.5 s", and 0 gives "+0.0 s". Locale.US keeps the decimal point as a dot.
        String text = String.format(Locale.US, "%+.1f s", (double)offsetMs / 1000.0);
        if (dialogTextviewManualOffset != null) dialogTextviewManualOffset.setText(text);
        if (dialogTextviewFixResult != null) {
            // An offset of exactly zero shows the synced label instead of a number.
            if (offsetMs == 0) dialogTextviewFixResult.setText(R.string.synced);
            else dialogTextviewFixResult.setText(text);
        }
    }

    /**
     * Holds the fragment, a main-looper handler and the progress dialog. Each result is posted to
     * the handler instead of being handled directly, so the dialog and toast are managed on that
     * handler's thread.
     */
    static class SubtitleSyncCallback implements SubtitleSyncHelper.SyncCallback {
        final PlayerSubtitleFragment fragment;
        final Handler localHandler;
        final android.app.AlertDialog progressDialog;

        public SubtitleSyncCallback(final PlayerSubtitleFragment fragment, final Handler localHandler, final android.app.AlertDialog progressDialog) {
            this.fragment = fragment;
            this.localHandler = localHandler;
            this.progressDialog = progressDialog;
        }

        @Override
        public void onError(final Exception ex) {
            // Posts a runnable that carries this callback, the exception and the progress dialog.
            localHandler.post(new SerializableArgRunnable(1, ex, this, progressDialog));
        }

        private void handleSyncError(final android.app.AlertDialog alertDialog, final Exception ex) {
            // The dialog is dismissed only if it is still showing. requireContext then throws if
            // the fragment has been detached by the time this runs.
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            Toast.makeText(this.fragment.requireContext(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        /**
         * A static entry point that forwards to the private error handler of the given callback.
         */
        public static void showSyncError(final SubtitleSyncCallback callback, final android.app.AlertDialog alertDialog, final Exception ex) {
            callback.handleSyncError(alertDialog, ex);
        }

        @Override
        public void onSuccess(final SubtitleSyncHelper.SyncResult syncResult) {
            // Posts a runnable that carries this callback and the progress dialog.
            localHandler.post(new PlayerCallbackRunnable(3, this, progressDialog));
        }

        private void handleSyncSuccess(final android.app.AlertDialog alertDialog) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            Toast.makeText(this.fragment.requireContext(), R.string.subtitle_fixed, Toast.LENGTH_SHORT).show();
        }

        /**
         * A static entry point that forwards to the private success handler of the given callback.
         */
        public static void showSyncSuccess(final SubtitleSyncCallback callback, final android.app.AlertDialog alertDialog) {
            callback.handleSyncSuccess(alertDialog);
        }
    }
}
