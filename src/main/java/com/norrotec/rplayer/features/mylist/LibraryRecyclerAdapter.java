/*
 * Shows movie and series library entries as poster-and-title cards, each a string map with the
 * keys id, type, title and poster. A tap opens an options sheet: play starts ReeznPlayer with the
 * entry's id and type, and delete opens a confirmation sheet. Confirming removes entries with the
 * same id from the JSON array in the movies/TV watchlist file, then removes the row from the
 * shared list and tells the listener once the list is empty.
 */
package com.norrotec.rplayer.features.mylist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


/**
 * Adapter for displaying library items in a RecyclerView.
 * Handles item rendering, click interactions, and deletion/playback options.
 */
public class LibraryRecyclerAdapter extends RecyclerView.Adapter<LibraryRecyclerAdapter.ViewHolder> {

    /**
     * Called after a delete leaves the list with no rows.
     */
    public interface LibraryAdapterListener {
        void onLibraryEmpty();
    }

    private final Context context;
    /**
     * The list is held by reference and shrinks in place on delete, so the caller's list changes
     * too.
     */
    private final List<Map<String, String>> dataList;
    private final LibraryAdapterListener listener;
    private final SharedPreferences libraryData;

    public LibraryRecyclerAdapter(Context context, List<Map<String, String>> dataList, LibraryAdapterListener listener) {
        this.context = context;
        this.dataList = dataList;
        this.libraryData = context.getSharedPreferences("library_data", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView poster;

        public ViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, String> item = dataList.get(position);
        // A null entry gets no title, poster or click listener set.
        if (item != null) {
            holder.title.setText(item.get("title"));
            String image = item.get("poster");
            // A null poster URL or a failed load shows the no_poster image.
            Glide.with(context)
                    .load(image)
                    .placeholder(R.drawable.no_poster)
                    .error(R.drawable.no_poster)
                    .into(holder.poster);

            // The position is read at tap time, so it stays right after earlier removals shift the
            // rows.
            holder.itemView.setOnClickListener(v -> handleItemClick(item, holder, v));
        }
    }

    private void handleItemClick(Map<String, String> item, ViewHolder holder, View v) {
        showItemOptionsDialog(item, holder.getAdapterPosition());
    }

    // Play option of the options dialog
    private void playItem(Map<String, String> item, BottomSheetDialog dialog, View v) {
        // The "ItemId" and "ItemType" extras are Strings taken straight from the map. A missing key
        // puts null into the intent.
        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("ItemId", item.get("id"));
        intent.putExtra("ItemType", item.get("type"));
        context.startActivity(intent);
        // The sheet is closed only after the player activity has been started.
        dialog.dismiss();
    }

    // Delete option of the options dialog
    private void onDeleteOptionClicked(BottomSheetDialog dialog, Map<String, String> item, int position, View v) {
        dialog.dismiss();
        showDeleteConfirmationDialog(item, position);
    }

    // Confirm button of the delete confirmation dialog
    private void onDeleteConfirmed(Map<String, String> item, int position, BottomSheetDialog dialog, View v) {
        // A missing "id" gives null, which removes nothing from the file; the row is still removed
        // from the list.
        deleteItemFromLibrary(item.get("id"), position);
        dialog.dismiss();
    }

    private void showItemOptionsDialog(Map<String, String> item, int position) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.sheet_mylist_vod_options);
        TextView title = dialog.findViewById(R.id.sheet_item_title);
        if (title != null) {
            title.setText(item.get("title"));
        }
        // Both option views are taken from the sheet layout and wired without a null check.
        View play = dialog.findViewById(R.id.option_play_resume);
        View delete = dialog.findViewById(R.id.option_delete);
        play.setOnClickListener(v -> playItem(item, dialog, v));
        delete.setOnClickListener(v -> onDeleteOptionClicked(dialog, item, position, v));
        dialog.show();
    }

    private void showDeleteConfirmationDialog(Map<String, String> item, int position) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.sheet_deletelibrary);
        dialog.findViewById(R.id.button_delete).setOnClickListener(v -> onDeleteConfirmed(item, position, dialog, v));
        dialog.findViewById(R.id.text_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void deleteItemFromLibrary(String id, int position) {
        // A missing file reads as "[]" and so parses to an empty list.
        String json = ExternalWatchlistHelper.loadWatchlist(context, ExternalWatchlistHelper.MOVIES_TV_FILENAME, "[]");
        // The anonymous TypeToken subclass keeps the generic list-of-maps type for Gson.
        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
        List<Map<String, String>> library;
        try {
            library = new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            library = null;
        }
        // Malformed JSON or a null result is treated as an empty list, so the save then writes
        // "[]".
        if (library == null) {
            library = new ArrayList<>();
        }
        // Removes every entry with a matching id, so duplicates all go. For example, ids "7", "7",
        // "9" minus "7" leave only "9"; a null id removes none.
        library.removeIf(entry -> id != null && id.equals(entry.get("id")));
        ExternalWatchlistHelper.saveWatchlist(context, ExternalWatchlistHelper.MOVIES_TV_FILENAME, new Gson().toJson(library));

        // The row is removed only when the position captured at tap time is in range; -1 leaves
        // the list as it is.
        if (position >= 0 && position < dataList.size()) {
            dataList.remove(position);
            notifyItemRemoved(position);
        }
        if (dataList.isEmpty() && listener != null) {
            listener.onLibraryEmpty();
        }
        Toast.makeText(context, R.string.item_deleted_from_library, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }
}
