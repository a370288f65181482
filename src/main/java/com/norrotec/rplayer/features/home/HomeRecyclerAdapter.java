/*
 * Shows a list of mixed Movie and TvShow objects as poster cards, each with a title and a poster
 * loaded through Glide. Binding reads an id, title, poster path and a "movie" or "tv" type from
 * each item. It then attaches a click listener that hands the id and type to
 * NavigationHelper.launchMedia, and a focus listener that scales the card and toggles its stroke.
 * The adapter keeps its own copy of the list, which updateData replaces in full.
 */
package com.norrotec.rplayer.features.home;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewAnimator2;

public class HomeRecyclerAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Copied from the caller in the constructor and refilled in place by updateData, so later
     * changes to the list the caller passed do not reach the adapter.
     */
    private final List<Object> contentList;
    /**
     * The poster path is appended as is, so a path "/p.jpg" yields IMAGE_URL followed by
     * "w500/p.jpg".
     */
    private static String IMAGE_BASE_URL = com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500";

    // ── Focus scale animation ──────────────────────────────────────────────

    public static void animateCardFocus(ViewHolder holder, View itemView, boolean hasFocus) {
        applyFocusScale(holder, itemView, hasFocus);
    }

    // ── Click listener ────────────────────────────────────────────────────

    public static void onItemClick(HomeRecyclerAdapter adapter, int position, String movieDbId, View view) {
        // Here position receives the item id and movieDbId receives the type string, as bound in
        // onBindViewHolder.
        adapter.launchItem(position, movieDbId, view);
    }

    private void launchItem(int position, String movieDbId, View view) {
        // An id of 0 is what binding leaves for items that are neither Movie nor TvShow, so clicks
        // on those rows, or on any item whose id is 0, do nothing.
        if (position == 0) return;
        NavigationHelper.launchMedia(context, String.valueOf(position), movieDbId);
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private static void applyFocusScale(ViewHolder viewHolder, View itemView, boolean hasFocus) {
        // Focused cards scale to 1.05 on both axes with a duration argument of 150 and get a
        // 5-pixel stroke; losing focus scales back to 1.0 and removes the stroke.
        if (hasFocus) {
            ViewAnimator2.animateScale(itemView, 1.05f, 1.05f, 150L);
            viewHolder.cardView.setStrokeWidth(5);
            return;
        }
        ViewAnimator2.animateScale(itemView, 1.0f, 1.0f, 150L);
        viewHolder.cardView.setStrokeWidth(0);
    }

    public HomeRecyclerAdapter(Context context, List<Object> list) {
        this.context = context;
        // A null list gives an empty adapter rather than a null field, so getItemCount and
        // updateData never meet null.
        this.contentList = list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's own
        // ViewHolder type.
        onBindViewHolder((ViewHolder) holder, position);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<?> list) {
        contentList.clear();
        if (list != null) {
            contentList.addAll(list);
        }
        // The whole list is refreshed, because the old and new contents are never compared item by
        // item.
        notifyDataSetChanged();
    }

    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Object item = contentList.get(position);
        // These defaults remain for any other item type: id 0, a null title and type, and a null
        // poster that ends on the no_poster drawable.
        int id = 0;
        String title = null;
        String posterPath = null;
        String type = null;
        if (item instanceof Movie) {
            Movie movie = (Movie) item;
            id = movie.getId();
            title = movie.getTitle();
            posterPath = movie.getPosterPath();
            type = "movie";
        } else if (item instanceof TvShow) {
            TvShow tvShow = (TvShow) item;
            id = tvShow.getId();
            title = tvShow.getName();
            posterPath = tvShow.getPosterPath();
            type = "tv";
        }
        viewHolder.textView.setText(title);
        // A null poster path loads a null model, and since no_poster is both the placeholder and
        // the error image, the card shows it either way.
        Glide.with(context)
                .load(posterPath != null ? IMAGE_BASE_URL + posterPath : null)
                .placeholder(R.drawable.no_poster)
                .error(R.drawable.no_poster)
                .into(viewHolder.imageView);

        // Finals are captured for the lambdas, and both listeners are set again on every bind
        // because holders are recycled across positions.
        final int itemId = id;
        final String itemType = type;
        viewHolder.itemView.setOnClickListener(v -> onItemClick(this, itemId, itemType, v));
        viewHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> animateCardFocus(viewHolder, v, hasFocus));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the card's views once per inflated item, so binding does not repeat findViewById.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final LinearLayout mainLayout;
        final MaterialCardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.item_poster);
            this.textView = itemView.findViewById(R.id.item_title);
            this.mainLayout = itemView.findViewById(R.id.item_linear);
            this.cardView = itemView.findViewById(R.id.item_card);
        }
    }
}
