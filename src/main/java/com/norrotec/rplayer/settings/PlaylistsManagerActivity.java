package com.norrotec.rplayer.settings;

import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.models.CustomPlaylist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class PlaylistsManagerActivity extends AppCompatActivity {

    private ImageView iconBack;
    private RecyclerView recyclerViewPlaylists;
    private TextView textEmptyState;
    private LinearLayout btnImportFile, btnImportUrl;

    private List<CustomPlaylist> playlists;
    private PlaylistAdapter adapter;

    /**
     * Registered as a field initializer because the activity result API needs registration before
     * the activity starts; picked URIs go to handleFilePicked.
     */
    private final ActivityResultLauncher filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> handleFilePicked(uri));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_manager);
        bindViews();
        setupRecyclerView();
        setupListeners();
        loadPlaylists();
    }

    private void bindViews() {
        iconBack = findViewById(R.id.icon_back);
        recyclerViewPlaylists = findViewById(R.id.recyclerview_playlists);
        textEmptyState = findViewById(R.id.text_empty_state);
        btnImportFile = findViewById(R.id.btn_import_file);
        btnImportUrl = findViewById(R.id.btn_import_url);
    }

    private void setupListeners() {
        iconBack.setOnClickListener(v -> handleCloseClick(v));

        btnImportFile.setOnClickListener(v -> handleImportFileClick(v));

        btnImportUrl.setOnClickListener(v -> handleImportUrlClick(v));
    }

    private void handleCloseClick(View view) {
        finish();
    }

    private void handleImportFileClick(View view) {
        filePickerLauncher.launch("*/*");
    }

    private void handleImportUrlClick(View view) {
        showImportUrlDialog();
    }

    private void showImportUrlDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_import_url, null);
        EditText editName = dialogView.findViewById(R.id.input_playlist_name);
        EditText editUrl = dialogView.findViewById(R.id.input_playlist_url);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme).setView(dialogView).create();
        dialogView.findViewById(R.id.btn_dialog_confirm).setOnClickListener(v -> handleImportUrlConfirmed(editName, editUrl, dialog, v));
        dialogView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> onImportUrlCancelled(dialog, v));
        dialog.show();
    }

    private void handleImportUrlConfirmed(EditText editName, EditText editUrl, AlertDialog dialog, View view) {
        String name = editName.getText().toString().trim();
        String url = editUrl.getText().toString().trim();

        // Both fields are required after trimming; each save gets a new random UUID as its id, so
        // identical name and URL pairs are kept as separate entries.
        if (name.isEmpty() || url.isEmpty()) {
            Toast.makeText(this, R.string.please_provide_info, Toast.LENGTH_SHORT).show();
        } else {
            CustomPlaylist playlist = new CustomPlaylist(UUID.randomUUID().toString(), name, url);
            CustomPlaylistHelper.savePlaylist(PlaylistsManagerActivity.this, playlist);
            // The cache is cleared so PlaylistManager sees the new entry; the dialog closes only
            // after a valid save, while empty input leaves it open.
            PlaylistManager.getInstance().invalidateCache();

            loadPlaylists();
            dialog.dismiss();
        }
    }

    private static void onImportUrlCancelled(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void setupRecyclerView() {
        recyclerViewPlaylists.setLayoutManager(new LinearLayoutManager(this));
    }

    private void loadPlaylists() {
        // Reads the whole saved list each time and builds a new adapter instead of notifying the
        // old one, so the empty state and the rows follow storage.
        playlists = CustomPlaylistHelper.getSavedPlaylists(PlaylistsManagerActivity.this);
        if (playlists.isEmpty()) {
            textEmptyState.setVisibility(View.VISIBLE);
            recyclerViewPlaylists.setVisibility(View.GONE);
        } else {
            textEmptyState.setVisibility(View.GONE);
            recyclerViewPlaylists.setVisibility(View.VISIBLE);
            adapter = new PlaylistAdapter(playlists);
            recyclerViewPlaylists.setAdapter(adapter);
        }
    }

    private void handleFilePicked(Uri uri) {
        // The URI is null when the picker closes without a choice, and then nothing happens.
        if (uri != null) {
            processPickedFile(uri);
        }
    }

    private void processPickedFile(Uri sourceUri) {
        // The picked file is copied into the app's own storage, so it stays readable later.
        File dir = new File(getFilesDir(), "playlists");
        File target = new File(dir, UUID.randomUUID().toString() + ".m3u");
        // The name is the URI's last segment with any folder part and final extension removed,
        // e.g. "docs/tv.list.m3u" gives "tv.list"; with no segment it is "Playlist".
        String name = sourceUri.getLastPathSegment() != null ? new File(sourceUri.getLastPathSegment()).getName() : "Playlist";
        if (name.contains(".")) name = name.substring(0, name.lastIndexOf('.'));
        try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
            dir.mkdirs();
            // The whole file is read into memory so its header can be checked before anything is
            // written; a null stream from the resolver fails here and lands in the catch below.
            byte[] data = in.readAllBytes();
            // Leading whitespace is ignored, but the text must then begin with "#EXTM3U" or the
            // import is abandoned.
            if (!new String(data, StandardCharsets.UTF_8).trim().startsWith("#EXTM3U")) throw new IOException("not an M3U playlist");
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(data);
            }
        } catch (IOException | RuntimeException e) {
            // Removes any partly written copy, so no file is left behind for a playlist that was
            // never saved.
            target.delete();
            Toast.makeText(this, R.string.playlist_import_error, Toast.LENGTH_SHORT).show();
            return;
        }
        CustomPlaylistHelper.savePlaylist(this, new CustomPlaylist(UUID.randomUUID().toString(), name, "file://" + target.getAbsolutePath()));
        PlaylistManager.getInstance().invalidateCache();
        loadPlaylists();
        Toast.makeText(this, R.string.playlist_import_success, Toast.LENGTH_SHORT).show();
    }

    public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
        private final List<CustomPlaylist> items;

        public PlaylistAdapter(List<CustomPlaylist> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_custom_playlist, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CustomPlaylist item = items.get(position);

            holder.title.setText(item.name);
            // Local imports show only their file name, e.g. "[Local File] <uuid>.m3u", while other
            // URLs are shown in full.
            if (item.url.startsWith("file://")) {
                holder.url.setText("[Local File] " + new File(item.url.replace("file://", "")).getName());
            } else {
                holder.url.setText(item.url);
            }

            holder.rowContainer.setBackgroundResource(R.drawable.tv_row_selector);
            // The selector background and zoom animator give the row a visible focused state.
            holder.rowContainer.setStateListAnimator(AnimatorInflater.loadStateListAnimator(PlaylistsManagerActivity.this, R.animator.tv_zoom_animator));

            holder.deleteBtn.setBackgroundResource(R.drawable.tv_borderless_selector);
            holder.deleteBtn.setOnClickListener(v -> deleteItem(item, v));
        }

        /**
         * For local imports the copied file is removed before the entry is dropped by id; the
         * cache is then cleared and the list reloaded, which replaces this adapter.
         */
        void deleteItem(CustomPlaylist item, View v) {
            if (item.url.startsWith("file://")) {
                File f = new File(item.url.replace("file://", ""));
                if (f.exists()) f.delete();
            }
            CustomPlaylistHelper.deletePlaylist(PlaylistsManagerActivity.this, item.id);
            PlaylistManager.getInstance().invalidateCache();
            loadPlaylists();
            Toast.makeText(PlaylistsManagerActivity.this, R.string.playlist_deleted, Toast.LENGTH_SHORT).show();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row views once per inflated item, so binding only sets text and listeners.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rowContainer;
            TextView title, url;
            ImageView deleteBtn;

            public ViewHolder(View itemView) {
                super(itemView);
                rowContainer = itemView.findViewById(R.id.row_container);
                title = itemView.findViewById(R.id.playlist_title);
                url = itemView.findViewById(R.id.playlist_url);
                deleteBtn = itemView.findViewById(R.id.btn_delete);
            }
        }
    }
}
