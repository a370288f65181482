/*
 * Shows saved live TV channels as rows of logo and name, where a tap or a long press opens a
 * bottom sheet with play and delete options. Each row is a map read by the keys channelName,
 * channelLogo, channelId and categoryName. Play loads the playlist through the PlaylistManager
 * singleton, finds the matching channel and starts it with an intent from LiveTvLauncher. Delete
 * goes through a confirmation sheet, removes the channel-name key from the live TV watchlist file
 * and then removes the row from the shared list. The listener is told when that list becomes
 * empty.
 */
package com.norrotec.rplayer.features.mylist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.UniversalImageListener;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.models.Channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class FavtvAdapter extends RecyclerView.Adapter<FavtvAdapter.ViewHolder> {

    /**
     * One listener instance is shared by every Glide logo request this adapter makes.
     */
    private final RequestListener<Drawable> universalImageListener = new UniversalImageListener();
    private final Context context;
    /**
     * The list is held by reference and shrinks in place on delete, so the caller's list changes
     * too.
     */
    private final List<Map<String, Object>> dataList;

    /**
     * Called after a delete leaves the list with no rows.
     */
    public interface FavTvAdapterListener {
        void onFavTvEmpty();
    }

    private final FavTvAdapterListener listener;
    private final boolean isFromLibrary;
    private final String masterUrl;

    public FavtvAdapter(Context context, List<Map<String, Object>> dataList, FavTvAdapterListener listener, boolean isFromLibrary, String masterUrl) {
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
        this.isFromLibrary = isFromLibrary;
        this.masterUrl = masterUrl;
    }

    /**
     * Looks up the row views once for each inflated channel_preview layout, so binding only sets
     * their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;
        LinearLayout linearLayout;
        public ViewHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.imageview1);
            name = view.findViewById(R.id.textview1);
            linearLayout = view.findViewById(R.id.linear1);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> item = dataList.get(position);
        String channelName = safeString(item.get("channelName"));
        holder.name.setText(channelName);

        String logoUrl = safeString(item.get("channelLogo"));
        // An empty or missing logo falls back to the default_image resource id; Glide accepts both
        // the int id and a URL string.
        Object imageUri = logoUrl.isEmpty() ? R.drawable.default_image : logoUrl;

        // Corners are rounded with a radius of 15 pixels, and the same default image covers both
        // the loading and the failed states.
        Glide.with(context)
                .load(imageUri)
                .apply(new RequestOptions()
                        .transform(new RoundedCorners(15)))
                .listener(universalImageListener)
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .into(holder.logo);

        // A tap and a long press open the same sheet. The position is read at press time, so it
        // reflects moves since binding; for a row that is no longer bound it is NO_POSITION (-1),
        // and the later delete then leaves the list as it is.
        holder.linearLayout.setOnClickListener(v -> handleItemClick(item, holder, v));

        holder.linearLayout.setOnLongClickListener(v -> {
            showItemOptionsDialog(item, holder.getAdapterPosition());
            return true;
        });
    }

    private void handleItemClick(Map<String, Object> item, ViewHolder holder, View v) {
        showItemOptionsDialog(item, holder.getAdapterPosition());
    }

    // Play option of the options dialog: locks the options and shows progress while the channel loads
    private void onPlayOptionClicked(LinearLayout playOption, LinearLayout deleteOption, ImageView playIcon,
            ProgressBar loadingBar, Map<String, Object> item, BottomSheetDialog dialog, View v) {
        // Both options become unclickable so a second tap cannot start another load or a delete
        // while this one runs; the sheet is closed in onError or onSuccess.
        playOption.setClickable(false);
        deleteOption.setClickable(false);
        playIcon.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        playChannel(item, dialog);
    }

    // Delete option of the options dialog
    private void onDeleteOptionClicked(BottomSheetDialog dialog, Map<String, Object> item, int position, View v) {
        dialog.dismiss();
        showDeleteConfirmationDialog(item, position);
    }

    // Confirm button of the delete confirmation dialog
    private void onDeleteConfirmed(Map<String, Object> item, int position, BottomSheetDialog dialog, View v) {
        String channelName = safeString(item.get("channelName"));
        // The watchlist is keyed by channel name, so with an empty name nothing is deleted and the
        // confirmation sheet stays open.
        if (!channelName.isEmpty()) {
            deleteItemFromLibrary(channelName, position);
            dialog.dismiss();
        }
    }

    private void playChannel(Map<String, Object> item, BottomSheetDialog dialog) {
        // A null item just closes the sheet without loading anything.
        if (item == null) {
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }
        String channelName = safeString(item.get("channelName"));
        String channelLogo = safeString(item.get("channelLogo"));
        String channelId = safeString(item.get("channelId"));
        // The master URL handed to the launcher is the native API base URL followed by
        // "channels/".
        String finalSavedMasterUrl = DomainHelper.getApiBaseUrlNative() + "channels/";
        PlaylistManager.getInstance().loadData(context, new PlaylistManager.LoadCallback() {
            @Override
            public void onError(String message) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Channel channel = null;
                // Takes the first channel in playlist order whose custom id equals the saved id
                // (only when that id is non-empty) or whose name equals the saved name. For
                // example, id "" and name "News" picks the first channel named "News"; id "42"
                // picks whichever comes first of a channel with customId "42" or one with the
                // saved name.
                for (Channel c : PlaylistManager.getInstance().getAllChannels()) {
                    if ((!channelId.isEmpty() && channelId.equals(c.getCustomId())) || channelName.equals(c.getName())) {
                        channel = c;
                        break;
                    }
                }
                if (channel == null) {
                    Toast.makeText(context, R.string.no_channel_found, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The saved category is used when present; otherwise the channel's own category is
                // used, just as the logo falls back to the channel's logo below.
                String categoryName = safeString(item.get("categoryName"));
                if (categoryName.isEmpty()) {
                    categoryName = channel.getCategory();
                }

                Intent intent = LiveTvLauncher.channelIntent(context, channel,
                        channelLogo.isEmpty() ? channel.getLogo() : channelLogo, finalSavedMasterUrl, categoryName);
                context.startActivity(intent);
            }

            // Update progress is ignored; the sheet keeps its progress bar until onError or
            // onSuccess runs.
            @Override
            public void onUpdateStarted() {
            }
        });
    }

    /**
     * The dialog is built with the item and the position captured at press time.
     */
    private void showItemOptionsDialog(Map<String, Object> item, int position) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.sheet_mylist_tv_options);
        TextView title = dialog.findViewById(R.id.sheet_item_title);
        if (title != null) {
            title.setText(safeString(item.get("channelName")));
        }
        LinearLayout play = dialog.findViewById(R.id.option_play_resume);
        LinearLayout delete = dialog.findViewById(R.id.option_delete);
        ImageView playIcon = dialog.findViewById(R.id.option_play_resume_icon);
        ProgressBar loadingBar = dialog.findViewById(R.id.progress_loading);
        // The play handler receives both option views, the icon and the progress bar so it can
        // swap the icon for the spinner while loading.
        play.setOnClickListener(v -> onPlayOptionClicked(play, delete, playIcon, loadingBar, item, dialog, v));
        delete.setOnClickListener(v -> onDeleteOptionClicked(dialog, item, position, v));
        dialog.show();
    }

    private void showDeleteConfirmationDialog(Map<String, Object> item, int position) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.sheet_deletelibrary);
        dialog.findViewById(R.id.button_delete).setOnClickListener(v -> onDeleteConfirmed(item, position, dialog, v));
        dialog.findViewById(R.id.text_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void deleteItemFromLibrary(String channelName, int position) {
        // A missing file reads as "{}" and so parses to an empty map.
        String json = ExternalWatchlistHelper.loadWatchlist(context, ExternalWatchlistHelper.LIVE_TV_FILENAME, "{}");
        HashMap<String, Map<String, Object>> favorites;
        try {
            // The TypeToken subclass carries the generic map type to Gson so the values parse as
            // maps rather than raw objects.
            favorites = new Gson().fromJson(json, new FavoritesMapType(this).getType());
        } catch (JsonSyntaxException e) {
            favorites = null;
        }
        // Malformed JSON or a null result is treated as an empty map; the remove then does nothing
        // and the file is written back as "{}".
        if (favorites == null) {
            favorites = new HashMap<>();
        }
        // Only the entry keyed by this channel name is removed; all remaining entries are
        // serialized again and saved.
        favorites.remove(channelName);
        ExternalWatchlistHelper.saveWatchlist(context, ExternalWatchlistHelper.LIVE_TV_FILENAME, new Gson().toJson(favorites));

        // The file is updated even when the position is out of range; the row is removed only when
        // the position is valid, so -1 leaves the list as it is.
        if (position >= 0 && position < dataList.size()) {
            dataList.remove(position);
            notifyItemRemoved(position);
        }
        if (dataList.isEmpty() && listener != null) {
            listener.onFavTvEmpty();
        }
        Toast.makeText(context, R.string.item_deleted_from_library, Toast.LENGTH_SHORT).show();
    }

    @NonNull
    @Override
    public FavtvAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.channel_preview, parent, false);
        return new FavtvAdapter.ViewHolder(view);
    }

    /**
     * Null becomes "", and anything else becomes its String.valueOf form; for example, the Integer
     * 5 becomes "5".
     */
    private String safeString(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }

    /**
     * Subclassing TypeToken keeps the generic arguments at runtime for Gson's fromJson.
     */
    static class FavoritesMapType extends TypeToken<HashMap<String, Map<String, Object>>> {
        final FavtvAdapter adapter;

        public FavoritesMapType(FavtvAdapter favtvAdapter) {
            this.adapter = favtvAdapter;
        }
    }
}
