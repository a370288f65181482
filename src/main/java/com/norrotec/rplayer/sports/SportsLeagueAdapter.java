/*
 * Shows each League as a row with its title, a logo loaded through Glide, and a nested vertical
 * list of its matches. Every match list receives the same click listener, so a tap on any match
 * reaches one callback. The leagues list is held by reference: SportsFragment refills it and then
 * calls notifyDataSetChanged.
 */
package com.norrotec.rplayer.sports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.SportModel;

import java.util.List;

public class SportsLeagueAdapter extends RecyclerView.Adapter<SportsLeagueAdapter.ViewHolder> {

    private final Context context;
    private final List<SportModel.League> leagues;
    private final SportsMatchAdapter.OnMatchClickListener matchClickListener;

    public SportsLeagueAdapter(Context context, List<SportModel.League> leagues, SportsMatchAdapter.OnMatchClickListener matchClickListener) {
        this.context = context;
        this.leagues = leagues;
        this.matchClickListener = matchClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView logo;
        RecyclerView rvMatches;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.league_title);
            logo = v.findViewById(R.id.league_logo);
            rvMatches = v.findViewById(R.id.rv_matches);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_sport_league, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SportModel.League league = leagues.get(position);

        holder.title.setText(league.title);
        Glide.with(context).load(league.logoUrl).into(holder.logo);

        // Each bind builds a new match adapter and layout manager. This replaces whatever a
        // recycled row showed before with the current league's matches.
        SportsMatchAdapter matchAdapter = new SportsMatchAdapter(context, league.matches, matchClickListener);
        holder.rvMatches.setLayoutManager(new LinearLayoutManager(context));
        holder.rvMatches.setAdapter(matchAdapter);
    }

    @Override
    public int getItemCount() {
        return leagues.size();
    }
}
