/*
 * RecyclerView adapter for the watch-history grid: each entry is a string map whose title, poster,
 * position and duration fill a card with a proportional progress bar. Clicking a card builds a
 * ReeznPlayer intent from the map's keys plus the preferred subtitle language. Focus changes scale
 * the card and toggle its border. Listeners call public static helpers that forward to private
 * handlers, and the adapter owns a private list that updateData replaces wholesale.
 */
package com.norrotec.rplayer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import unnamed.ViewAnimator2;

public class WatchedAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List<Map<String, String>> dataList;
    private final SharedPreferences watched_data;

    public WatchedAdapter(Context context, List<Map<String, String>> dataList) {
        this.context = context;
        // Copies the caller's list, so the grid changes only through updateData; a null list
        // becomes an empty one.
        this.dataList = dataList != null ? new ArrayList<>(dataList) : new ArrayList<>();
        this.watched_data = context.getSharedPreferences("watched_data", Context.MODE_PRIVATE);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<Map<String, String>> newDataList) {
        // Replaces every row and redraws the whole list, without per-item change events.
        dataList.clear();
        if (newDataList != null) {
            dataList.addAll(newDataList);
        }
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.watched_item_preview, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // The raw adapter type hands back a plain ViewHolder, and every holder
                        // comes from onCreateViewHolder, so the cast holds.
                        onBindViewHolder((MyViewHolder) holder, position);
        }

    public void onBindViewHolder(MyViewHolder holder, int position) {
        Map<String, String> item = dataList.get(position);
        // Glide shows no_poster while the poster loads and when it cannot be loaded.
        holder.title.setText(item.get("title"));
        Glide.with(context)
                .load(item.get("poster"))
                .placeholder(R.drawable.no_poster)
                .error(R.drawable.no_poster)
                .into(holder.poster);

        // Progress is position over duration, capped at 1: position 30000 and duration 120000 give
        // 0.25. A missing or non-numeric value, or a duration of 0 or less, leaves the progress at
        // 0.
        float percentage = 0f;
        try {
            long watchedPosition = Long.parseLong(item.get("position"));
            long duration = Long.parseLong(item.get("duration"));
            if (duration > 0) {
                percentage = Math.min(1f, (float) watchedPosition / duration);
            }
        } catch (Exception ignored) {
        }
        final float progress = percentage;
        // Posted to run after layout, when the bar's parent has a measured width. Run straight
        // away, a freshly inflated row could report width 0.
        holder.itemView.post(() -> updateProgressBar(holder, progress));

        holder.itemView.setOnClickListener(v -> onItemClick(this, item, v));
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(holder, v, hasFocus));
    }

    private static void applyProgressWidth(MyViewHolder holder, float percentage) {
        // The bar's width becomes the given fraction of its parent's width, truncated: a 300 px
        // parent at 0.25 gives 75 px.
        int width = ((View) holder.progressBar.getParent()).getWidth();
        ViewGroup.LayoutParams params = holder.progressBar.getLayoutParams();
        params.width = (int) (width * percentage);
        holder.progressBar.setLayoutParams(params);
    }

    private static void handleFocusChanged(MyViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            // A focused card grows 5% over 150 ms and gets a 5 px border; losing focus undoes
            // both.
            ViewAnimator2.animateScale(v, 1.05f, 1.05f, 150);
            if (holder.cardView != null) holder.cardView.setStrokeWidth(5);
        } else {
            ViewAnimator2.animateScale(v, 1.0f, 1.0f, 150);
            if (holder.cardView != null) holder.cardView.setStrokeWidth(0);
        }
    }

    private void handleItemClick(Map item, View v) {
        Intent intent = new Intent(context, ReeznPlayer.class);
        String type = (String) item.get("type");

        intent.putExtra("ItemId", (String) item.get("id"));
        intent.putExtra("ItemType", type);
        intent.putExtra("Title", (String) item.get("title"));
        intent.putExtra("MediaBackdrop", (String) item.get("poster"));

        // Optional keys become extras only when the entry contains them.
        if (item.containsKey("season")) {
            intent.putExtra("Season", (String) item.get("season"));
        }
        if (item.containsKey("episode")) {
            intent.putExtra("Episode", (String) item.get("episode"));
        }
        if (item.containsKey("imdbId")) {
            intent.putExtra("ImdbId", (String) item.get("imdbId"));
        }
        if (item.containsKey("episodeId")) {
            intent.putExtra("EpisodeId", (String) item.get("episodeId"));
        }
        if (item.containsKey("mediaType")) {
            intent.putExtra("MediaType", (String) item.get("mediaType"));
        }

        // Only movie entries, in any letter case, get StaticHlsType "One".
        if ("movie".equalsIgnoreCase(type)) {
            intent.putExtra("StaticHlsType", "One");
        }

        // The subtitle language comes from the separate user_data preferences and is added only
        // when it is set.
        SharedPreferences sp = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        String preferredLang = sp.getString("default_subtitle_lang", null);
        if (preferredLang != null) {
            intent.putExtra("PreferredSubLang", preferredLang);
        }

        try {
            // If the position is missing or non-numeric, StartPosition is 0 instead of the click
            // failing.
            String positionStr = (String) item.get("position");
            long position = Long.parseLong(positionStr);
            intent.putExtra("StartPosition", position);
        } catch (Exception e) {
            intent.putExtra("StartPosition", 0L);
        }

        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Looks up each row's views once per inflated row. The focus handler tolerates a null
     * cardView.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout linear1;
        final ImageView poster;
        final TextView title;
        final View progressBar;
        final MaterialCardView cardView;

        public MyViewHolder(View itemView) {
            super(itemView);
            linear1 = itemView.findViewById(R.id.linear1);
            poster = itemView.findViewById(R.id.imageview1);
            title = itemView.findViewById(R.id.textview1);
            progressBar = itemView.findViewById(R.id.progress_bar);
            cardView = itemView.findViewById(R.id.item_card);
        }
    }

    public static void updateProgressBar(MyViewHolder holder, float percentage) {
        applyProgressWidth(holder, percentage);
    }

    public static void onFocusChanged(MyViewHolder holder, View v, boolean hasFocus) {
        handleFocusChanged(holder, v, hasFocus);
    }

    public static void onItemClick(WatchedAdapter adapter, Map item, View v) {
        adapter.handleItemClick(item, v);
    }
}
