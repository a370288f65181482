/*
 * Binds a list of matches to RecyclerView rows that show both team names, both logos and a status
 * pill, and passes row taps to a listener the caller supplies. onBindViewHolder styles the pill
 * from the status text that TimeUtils returns and loads the logos with Glide. It also attaches a
 * click handler that goes through dispatchMatchClick and handleMatchClick to the listener. The
 * adapter keeps the caller's list by reference, so the caller owns it and must notify the adapter
 * after changing it.
 */
package com.norrotec.rplayer.sports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.helpers.TimeUtils;
import com.norrotec.rplayer.models.SportModel;

import java.util.List;

public class SportsMatchAdapter extends RecyclerView.Adapter<SportsMatchAdapter.ViewHolder> {
    private final Context context;
    private final List<SportModel.Match> matches;
    /**
     * Called on every row tap with no null check, so it must be non-null before any row is
     * clicked.
     */
    private final OnMatchClickListener listener;

    public interface OnMatchClickListener {
        void onMatchClick(SportModel.Match match);
    }

    public SportsMatchAdapter(Context context, List<SportModel.Match> matches, OnMatchClickListener listener) {
        this.context = context;
        this.matches = matches;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(com.norrotec.rplayer.R.layout.item_sport_match, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SportModel.Match match = matches.get(position);

        holder.homeName.setText(match.homeName);
        holder.awayName.setText(match.awayName);
        
        String dynamicStatus = TimeUtils.getDynamicMatchStatus(match.status);
        holder.result.setText(dynamicStatus);

        // TimeUtils gives "LIVE" and "ENDED" in every language.
        String liveLabel = "LIVE";
        String endedLabel = "ENDED";

        // Every branch sets the text color, the stroke and the background, because holders are
        // recycled: a row that was once LIVE would otherwise keep its green pill when rebound to
        // an ended match. A null status or any other text, such as a kick-off time, falls through
        // to the white branch.
        if (dynamicStatus != null && dynamicStatus.equalsIgnoreCase(liveLabel)) {
            holder.result.setTextColor(android.graphics.Color.parseColor("#4CAF50")); // Green for Live
            holder.cardTimePill.setStrokeColor(android.graphics.Color.parseColor("#4CAF50"));
            // Color.parseColor reads eight hex digits as alpha and then RGB, so this is the
            // stroke's green with alpha 0x1A, about 10% opacity.
            holder.cardTimePill.setCardBackgroundColor(android.graphics.Color.parseColor("#1A4CAF50"));
        } else if (dynamicStatus != null && dynamicStatus.equalsIgnoreCase(endedLabel)) {
            holder.result.setTextColor(android.graphics.Color.parseColor("#888888")); // Gray for Ended
            holder.cardTimePill.setStrokeColor(android.graphics.Color.parseColor("#333338"));
            holder.cardTimePill.setCardBackgroundColor(android.graphics.Color.parseColor("#1E1E22"));
        } else {
            holder.result.setTextColor(android.graphics.Color.parseColor("#FFFFFF")); // White for any other state
            holder.cardTimePill.setStrokeColor(android.graphics.Color.parseColor("#333338"));
            holder.cardTimePill.setCardBackgroundColor(android.graphics.Color.parseColor("#1E1E22"));
        }

        // Glide ties each request to its target view, so rebinding a recycled holder replaces the
        // earlier logo request instead of letting it land on the wrong row.
        com.bumptech.glide.Glide.with(context)
                .load(match.homeImg)
                .into(holder.imgHome);

        com.bumptech.glide.Glide.with(context)
                .load(match.awayImg)
                .into(holder.imgAway);

        // The lambda captures the match object bound here, not the position, so a tap reports the
        // match that was bound at bind time.
        holder.itemView.setOnClickListener(v -> dispatchMatchClick(this, match, v));
    }

    // Entry point used by the item click listener.
    public static void dispatchMatchClick(SportsMatchAdapter adapter, SportModel.Match match, View view) {
        adapter.handleMatchClick(match, view);
    }

    private void handleMatchClick(SportModel.Match match, View view) {
        listener.onMatchClick(match);
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView homeName, awayName, result;
        ImageView imgHome, imgAway;
        com.google.android.material.card.MaterialCardView cardTimePill;

        public ViewHolder(View itemView) {
            super(itemView);
            homeName = itemView.findViewById(com.norrotec.rplayer.R.id.tv_home_name);
            awayName = itemView.findViewById(com.norrotec.rplayer.R.id.tv_away_name);
            result = itemView.findViewById(com.norrotec.rplayer.R.id.tv_result);
            imgHome = itemView.findViewById(com.norrotec.rplayer.R.id.img_home);
            imgAway = itemView.findViewById(com.norrotec.rplayer.R.id.img_away);
            cardTimePill = itemView.findViewById(com.norrotec.rplayer.R.id.card_time_pill);
        }
    }
}
