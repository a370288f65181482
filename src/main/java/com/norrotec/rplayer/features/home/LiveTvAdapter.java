/*
 * Shows TV channels as focusable rows, either as a playlist list or as preview tiles. A click
 * plays the channel by handing it to a ChannelClickListener or, when none is set, by starting
 * ReeznPlayer with the channel's streams and grouping context. The row whose name matches
 * currentChannelName is marked selected, and setCurrentChannelName refreshes the old and new
 * matches so the mark moves. Key handling keeps D-pad focus inside the list at both ends. Once a
 * vertical D-pad key has repeated more than five times, it hands off to TurboScrollRunnable, which
 * steps focus one row at a time on a main-thread Handler until a key is released.
 */
package com.norrotec.rplayer.features.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.helpers.UniversalImageListener;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class LiveTvAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Chooses the row layout in onCreateViewHolder and decides whether preview tiles may get a
     * fixed width.
     */
    private final boolean isPlaylistMode;
    /**
     * Held by reference, not copied, and may be null, in which case getItemCount reports 0.
     */
    private List<Channel> channelsList;
    private final ChannelClickListener listener;
    private String masterUrl;
    private String categoryName;
    /**
     * Starts as "CATEGORY" unless the constructor is given a value, becomes "COMBINED" after
     * updateChannelsList, and is passed to the player unchanged.
     */
    private String groupingMode;
    private String filterTag;

    private String currentChannelName;
    /**
     * A single listener instance is shared by every row's image request.
     */
    private final RequestListener<Drawable> universalImageListener = new UniversalImageListener();

    /**
     * Shared with TurboScrollRunnable. isScrolling switches the step loop on and off, and clearing
     * the handler's callbacks on key release cancels any pending step.
     */
    final Handler scrollHandler = new Handler(Looper.getMainLooper());
    boolean isScrolling = false;

    /**
     * Returning true consumes the key. Past five repeats of a held up or down key, the turbo loop
     * takes over. Otherwise down on the last row and up on the first are swallowed so focus stays
     * in the list, and everything else returns false for normal focus movement. The position is
     * the one captured when the row was bound.
     */
    private boolean handleKeyEvent(int position, View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() > 5 &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                // The item view's parent is the RecyclerView itself, which the runnable needs in
                // order to find the focused child.
                startTurboScroll((RecyclerView) view.getParent(), keyCode);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                    position == channelsList.size() - 1)
                return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0)
                return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Any key release ends the loop, not only up or down.
            isScrolling = false;
            scrollHandler.removeCallbacksAndMessages(null);
        }
      
        return false;
    }

    private void doPlayChannelClick(Channel channel, View v) {
        ArrayList<String> mediaUrlsList = new ArrayList<>();
        ArrayList<String> mediaLabelsList = new ArrayList<>();
        LiveTvLauncher.addStreams(channel, mediaUrlsList, mediaLabelsList);

        // The channel's own category wins; a null or empty one falls back to the adapter's
        // categoryName.
        String finalCategoryName = (channel.getCategory() != null && !channel.getCategory().isEmpty())
                ? channel.getCategory() : categoryName;

        // A listener takes over playback completely, so the intent below is only built when none
        // was supplied.
        if (listener != null) {
            listener.onPlayChannel(channel);
            return;
        }

        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("MediaType", "LiveHls");
        intent.putExtra("Title", channel.getName());
        intent.putExtra("Logo", channel.getLogo());
        intent.putStringArrayListExtra("MediaUrls", mediaUrlsList);
        intent.putStringArrayListExtra("MediaLabels", mediaLabelsList);
        intent.putExtra("ChannelId", channel.getCustomId());
        intent.putExtra("ChannelOrigin", channel.getOrigin());
        intent.putExtra("isChannelAdult", channel.isAdult());
        intent.putExtra("MasterUrl", masterUrl);
        intent.putExtra("GroupingMode", groupingMode);
        intent.putExtra("FilterTag", filterTag);
        intent.putExtra("CategoryName", finalCategoryName);
        intent.putExtra("Referer", channel.getReferer());
        intent.putExtra("UserAgent", channel.getUserAgent());
        intent.putExtra("ClearKeyId", channel.getClearKeyId());
        intent.putExtra("ClearKeyVal", channel.getClearKeyVal());
        context.startActivity(intent);
    }

    public interface ChannelClickListener {
        void onPlayChannel(Channel channel);
    }

    public LiveTvAdapter(Context context, List<Channel> channelsList, String masterUrl, String categoryName,
            String currentChannelName, boolean isPlaylistMode, String groupingMode, String filterTag,
            ChannelClickListener listener) {
        this.context = context;
        this.masterUrl = masterUrl;
        this.categoryName = categoryName;
        this.currentChannelName = currentChannelName;
        this.isPlaylistMode = isPlaylistMode;
        // A null grouping mode becomes "CATEGORY", and a null filter tag falls back to the
        // category name.
        this.groupingMode = (groupingMode != null) ? groupingMode : "CATEGORY";
        this.filterTag = (filterTag != null) ? filterTag : categoryName;
        this.listener = listener;
        this.channelsList = channelsList;
    }

    @Override
    public int getItemCount() {
        return this.channelsList != null ? channelsList.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = this.channelsList.get(position);
        holder.channelName.setText(channel.getName());
        holder.channelName.setSingleLine(true);
        holder.channelName.setEllipsize(TextUtils.TruncateAt.END);
        holder.channelName.setTextColor(Color.WHITE);
        // The inner layout is made non-focusable and non-clickable so focus, keys and clicks all
        // land on itemView, where the listeners are attached.
        holder.channelLayout.setFocusable(false);
        holder.channelLayout.setFocusableInTouchMode(false);
        holder.channelLayout.setClickable(false);
        holder.itemView.setFocusable(true);
        holder.itemView.setFocusableInTouchMode(false);
        holder.itemView.setClickable(true);

        holder.itemView.setBackgroundResource(R.drawable.tv_item_focus_bg);
        // The current-channel test trims the ends and ignores case but does not collapse inner
        // whitespace or line breaks as normalizeText does. So "News TV" and "News  TV" differ here
        // while getChannelPosition treats them as equal.
        boolean removeWhitespaceCurrentIsSame = this.currentChannelName != null &&
                channel.getName().trim().equalsIgnoreCase(this.currentChannelName.trim());
        holder.itemView.setSelected(removeWhitespaceCurrentIsSame);

        // Set again on each bind so the handler sees this row's position rather than that of an
        // earlier bind of a recycled holder.
        holder.itemView.setOnKeyListener((view, keyCode, event) -> handleKeyEvent(position, view, keyCode, event));

        // Tying the request to the item view lets Glide replace it when the view is rebound; a
        // null or empty logo loads the default image directly.
        Glide.with(holder.itemView)
                .load(channel.getLogo() != null && !channel.getLogo().isEmpty() ? channel.getLogo()
                        : R.drawable.default_image)
                .listener(universalImageListener)
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .into(holder.channelLogo);

        holder.itemView.setOnClickListener(v -> doPlayChannelClick(channel, v));
    }

    private String normalizeText(String text) {
        if (text == null)
            return "";
        // Line breaks become spaces, runs of whitespace collapse to one, then the ends are
        // trimmed: " Ch\r\n  One " becomes "Ch One".
        return text.replaceAll("\\r\\n|\\r|\\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Returns the first index whose normalized name matches ignoring case, or -1 for a null list,
     * a null name or no match.
     */
    public int getChannelPosition(String channelName) {
        if (channelsList == null || channelName == null) {
            return -1;
        }
        String normalizedParams = normalizeText(channelName);
        for (int i = 0; i < channelsList.size(); i++) {
            String normalizedNode = normalizeText(channelsList.get(i).getName());
            if (normalizedParams.equalsIgnoreCase(normalizedNode)) {
                return i;
            }
        }
        return -1;
    }

    private void startTurboScroll(RecyclerView recyclerView, int direction) {
        // The flag keeps a single loop running; repeat events that arrive while it runs are
        // consumed without posting again.
        if (isScrolling) return;
        isScrolling = true;
        scrollHandler.post(new TurboScrollRunnable(this, recyclerView, direction));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int ViewType) {
        int layoutId = this.isPlaylistMode ? R.layout.channel_playlist_item : R.layout.channel_preview;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(layoutId, parent, false);
        if (!this.isPlaylistMode) {
            // Only preview tiles in a LinearLayoutManager with orientation 0, the horizontal one,
            // get the fixed width; playlist rows and vertical lists keep the layout's own width.
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
            if ((layoutManager instanceof LinearLayoutManager) &&
                    ((LinearLayoutManager) layoutManager).getOrientation() == 0) {
                // Converts 140 dp to pixels, rounded to nearest: density 2.0 gives 280 + 0.5,
                // truncated to 280, and density 2.625 gives 367.5 + 0.5 = 368.
                int i = (int) ((context.getResources().getDisplayMetrics().density * 140.0f) + 0.5f);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Inflating with the parent normally supplies layout params; if there are none,
                // the width is left alone.
                if (layoutParams != null) {
                    layoutParams.width = i;
                    view.setLayoutParams(layoutParams);
                }
            }
        }

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView channelName;
        public ImageView channelLogo;
        public LinearLayout channelLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            this.channelName = itemView.findViewById(R.id.textview1);
            this.channelLogo = itemView.findViewById(R.id.imageview1);
            this.channelLayout = itemView.findViewById(R.id.linear1);
        }
    }

    public void setCurrentChannelName(String currentChannelName) {
        String oldChName = this.currentChannelName;
        this.currentChannelName = currentChannelName;

        // Every row matching the old or new name is rebound so the highlight moves. Names not
        // found are skipped. Passing null clears the highlight without selecting a new row.
        if (oldChName != null) {
            notifyMatchingChannels(oldChName);
        }
        if (currentChannelName != null) {
            notifyMatchingChannels(currentChannelName);
        }
    }

    /**
     * Every matching row is refreshed, so rows with duplicate names all update together.
     */
    private void notifyMatchingChannels(String channelName) {
        if (channelsList == null || channelName == null)
            return;
        String normalizedParams = normalizeText(channelName);
        for (int i = 0; i < channelsList.size(); i++) {
            if (normalizedParams.equalsIgnoreCase(normalizeText(channelsList.get(i).getName())))
                notifyItemChanged(i);
        }
    }

    /**
     * unusedLabel is not read, and unusedUrl becomes the filter tag when non-null, else the
     * category name. The grouping mode is switched to "COMBINED" on every call.
     */
    public void updateChannelsList(List<Channel> channelsList, String masterUrl, String categoryName, String unusedLabel,
            String unusedUrl) {
        this.channelsList = channelsList;
        this.masterUrl = masterUrl;
        this.categoryName = categoryName;

        this.groupingMode = "COMBINED";
        this.filterTag = unusedUrl != null ? unusedUrl : categoryName;

        // A full refresh, since the new list is not compared with the old one.
        notifyDataSetChanged();
    }

    /**
     * Each run moves focus one position from the focused row in the key's direction, then
     * reschedules itself on the adapter's handler.
     */
    static class TurboScrollRunnable implements Runnable {
        final LiveTvAdapter adapter;
        final RecyclerView recyclerView;
        final int direction;

        public TurboScrollRunnable(LiveTvAdapter adapter, RecyclerView recyclerView, int direction) {
            this.adapter = adapter;
            this.recyclerView = recyclerView;
            this.direction = direction;
        }

        @Override
        public void run() {
            // Checked first so that a key release clearing the flag between posts ends the loop.
            if (!adapter.isScrolling) return;
            View focused = recyclerView.getFocusedChild();
            int position = focused != null ? recyclerView.getChildAdapterPosition(focused) : RecyclerView.NO_POSITION;
            // With no focused child there is no starting point, so the loop stops rather than
            // guessing a row.
            if (position == RecyclerView.NO_POSITION) {
                adapter.isScrolling = false;
                return;
            }
            // With focus on row 10, down gives 11. On the last row the target equals
            // getItemCount() and the loop stops, as does up on row 0, which gives -1.
            int target = direction == KeyEvent.KEYCODE_DPAD_DOWN ? position + 1 : position - 1;
            if (target < 0 || target >= adapter.getItemCount()) {
                adapter.isScrolling = false;
                return;
            }
            // A target that is not laid out yet is scrolled into view instead. Focus stays put, so
            // the next run computes the same target and can focus it then.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(target);
            if (holder != null) {
                holder.itemView.requestFocus();
            } else {
                recyclerView.scrollToPosition(target);
            }
            // Handler.postDelayed takes milliseconds, so a held key advances about one row every
            // 40 ms plus layout time.
            adapter.scrollHandler.postDelayed(this, 40);
        }
    }
}
