/*
 * Shows a show's seasons as cards with a poster and a title, and keeps a single selected position
 * that is drawn selected. The row layout is chosen once for the whole adapter: showYear equal to
 * "TV_MODE" picks the TV layout. A click moves the selection, rebinds the old and the new card,
 * then passes the season to the listener; focus scales a card up.
 */
package com.norrotec.rplayer.features.season;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.BuildConfig;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Season;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewAnimator2;

public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.ViewHolder> {

    public interface SeasonClickListener {
        void onSeasonClick(Season season);
    }

    private final Context context;
    private List<Season> seasonList;
    private final SeasonClickListener listener;
    /**
     * Starts at 0, so the first season is shown selected before any click.
     */
    private int selectedPosition = 0;

    private final String showTmdbId;
    private final String showImdbId;
    private final String showTitle;
    private final String showYear;

    public SeasonsAdapter(Context context, List<Season> seasonList, String showTmdbId, String showImdbId, String showTitle, String showYear, SeasonClickListener listener) {
        this.context = context;
        this.seasonList = seasonList != null ? seasonList : new ArrayList<>();
        this.showTmdbId = showTmdbId;
        this.showImdbId = showImdbId;
        this.showTitle = showTitle;
        this.showYear = showYear;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // === LOGIC CHỌN LAYOUT DỰA VÀO SHOWYEAR ===
        int layoutId = (this.showYear != null && this.showYear.equals("TV_MODE")) 
                ? R.layout.item_season_tv 
                : R.layout.item_season;
        // Every row uses the same layout, since viewType is not used here.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Season season = seasonList.get(position);
        // A null or empty name falls back to the season_number string formatted with the season
        // number.
        holder.title.setText(season.getName() != null && !season.getName().isEmpty()
                ? season.getName() : context.getString(R.string.season_number, season.getSeasonNumber()));
        // A null poster path gives Glide a null model, so the no_poster drawable set here is
        // shown.
        Glide.with(context)
                .load(season.getPosterPath() != null ? BuildConfig.IMAGE_URL + "w500" + season.getPosterPath() : null)
                .placeholder(R.drawable.no_poster)
                .error(R.drawable.no_poster)
                .into(holder.poster);
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> onItemClick(holder, season, v));
        // Focus scales the card to 1.08 over 200 ms and back to 1.0 when focus leaves.
        holder.itemView.setOnFocusChangeListener(SeasonsAdapter::onItemFocusChanged);
    }

    // focus style scale
    private static void onItemFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            ViewAnimator2.animateScale(view, 1.08f, 1.08f, 200L);
        } else {
            ViewAnimator2.animateScale(view, 1.0f, 1.0f, 200L);
        }
    }

    // click -> update selected and callback
    private void onItemClick(ViewHolder holder, Season season, View view) {
        // The previous index is saved first so both cards redraw; for example moving from 0 to 3
        // rebinds row 0 unselected and row 3 selected.
        int prev = selectedPosition;
        // Taken from the holder at click time rather than from the bound position, so it reflects
        // where the row sits now.
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(prev);
        notifyItemChanged(selectedPosition);
        // The listener is optional; the selection still moves when it is null.
        if (listener != null) listener.onSeasonClick(season);
    }

    @Override
    public int getItemCount() {
        return seasonList.size();
    }

    public void updateData(List<Season> newSeasonList) {
        // The list reference is replaced, not copied, and selectedPosition keeps its index, so
        // that index stays selected in the new list.
        this.seasonList = newSeasonList != null ? newSeasonList : new ArrayList<>();
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView poster;
        TextView title;

        public ViewHolder(@NonNull View v) {
            super(v);
            poster = v.findViewById(R.id.item_poster);
            title = v.findViewById(R.id.item_title);
        }
    }
}
