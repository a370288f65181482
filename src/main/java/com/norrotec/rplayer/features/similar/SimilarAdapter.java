/*
 * Binds a mixed list of Movie and TvShow objects to poster cards built from the item_season
 * layout. Each row takes its id, title and poster path from whichever of the two model types it
 * holds, and Glide loads the poster with a no_poster fallback. A click opens the item through
 * NavigationHelper using the adapter-wide type, and a focus change scales the card and toggles its
 * stroke. updateData swaps the contents and the type in place.
 */
package com.norrotec.rplayer.features.similar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.BuildConfig;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;

import unnamed.ViewAnimator2;

public class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list object is kept as is and later cleared and refilled by updateData, so it
     * must be mutable.
     */
    private final List<Object> itemList;
    /**
     * One type applies to every row, so each item opens with this type whether it is a Movie or a
     * TvShow.
     */
    private String itemType;

    public SimilarAdapter(Context context, List<Object> itemList, String type) {
        this.context = context;
        this.itemList = itemList;
        this.itemType = type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = itemList.get(position);
        // Objects that are neither a Movie nor a TvShow keep id 0 and null title and poster, which
        // shows the no_poster image and makes clicks do nothing.
        int id = 0;
        String title = null;
        String posterPath = null;
        if (item instanceof Movie) {
            id = ((Movie) item).getId();
            title = ((Movie) item).getTitle();
            posterPath = ((Movie) item).getPosterPath();
        } else if (item instanceof TvShow) {
            id = ((TvShow) item).getId();
            title = ((TvShow) item).getName();
            posterPath = ((TvShow) item).getPosterPath();
        }
        holder.title.setText(title);
        // A path such as "/abc.jpg" becomes IMAGE_URL + "w500/abc.jpg"; a null path passes a null
        // model so the no_poster drawable is shown.
        Glide.with(context)
                .load(posterPath != null ? BuildConfig.IMAGE_URL + "w500" + posterPath : null)
                .placeholder(R.drawable.no_poster)
                .error(R.drawable.no_poster)
                .into(holder.poster);

        final int itemId = id;
        // Both listeners are set again on every bind because recycled holders still carry the
        // listeners from their previous position.
        holder.mainLayout.setOnClickListener(v -> handleItemClick(this, itemId, v));
        holder.mainLayout.setOnFocusChangeListener((v, hasFocus) -> handleFocusChange(holder, v, hasFocus));
    }

    public static void handleItemClick(SimilarAdapter adapter, int id, View view) {
        adapter.openMedia(id, view);
    }

    private void openMedia(int id, View view) {
        // An id of 0 marks an unrecognised item, so nothing is launched.
        if (id == 0) return;
        NavigationHelper.launchMedia(context, String.valueOf(id), itemType);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static void handleFocusChange(ViewHolder holder, View view, boolean hasFocus) {
        applyFocusStyle(holder, view, hasFocus);
    }

    private static void applyFocusStyle(ViewHolder holder, View view, boolean hasFocus) {
        if (hasFocus) {
            ViewAnimator2.animateScale(view, 1.05f, 1.05f, 150);
            // The null check covers layouts where item_card is absent and findViewById returned
            // null.
            if (holder.cardView != null) holder.cardView.setStrokeWidth(5);
        } else {
            ViewAnimator2.animateScale(view, 1.0f, 1.0f, 150);
            if (holder.cardView != null) holder.cardView.setStrokeWidth(0);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;
        final LinearLayout mainLayout;
        final MaterialCardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            poster = itemView.findViewById(R.id.item_poster);
            mainLayout = itemView.findViewById(R.id.item_linear);
            cardView = itemView.findViewById(R.id.item_card);
        }
    }

    public void updateData(List<?> newList, String newType) {
        // A null list leaves both the old items and the old type in place; otherwise the elements
        // are copied into the existing list.
        if (newList == null) return;
        itemList.clear();
        itemList.addAll(newList);
        this.itemType = newType;
        notifyDataSetChanged();
    }

}
