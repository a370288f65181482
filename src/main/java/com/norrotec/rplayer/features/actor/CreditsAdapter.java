/*
 * Binds a grid of credit posters and titles for either movies or TV shows, held as plain Objects
 * and read by instanceof. The poster URL uses the "w500" base, with a no_poster drawable as
 * fallback. A click with a nonzero id hands the id and media type to NavigationHelper.launchMedia,
 * then finishes the hosting activity when the context is one. Focus scales the item and outlines
 * its card.
 */
package com.norrotec.rplayer.features.actor;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.ViewHolder> {

    private final Context context;
    private final List<Object> dataList; // Có thể là List<Movie> hoặc List<TvShow>
    private final String mediaType; // "movie" or "tv"

    public CreditsAdapter(Context context, List<?> dataList, String mediaType) {
        this.context = context;
        // This is an unchecked cast. Elements that are neither Movie nor TvShow bind with no
        // title, no poster and id 0.
        this.dataList = (List<Object>) dataList;
        // Passed straight to NavigationHelper; CreditsViewPagerAdapter supplies "movie" or "tv".
        this.mediaType = mediaType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint({"CheckResult", "NotifyDataSetChanged"})
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = dataList.get(position);
        // Defaults kept for unrecognised items; an id of 0 makes the click do nothing.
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
        Glide.with(context)
                .load(posterPath != null ? BuildConfig.IMAGE_URL + "w500" + posterPath : null)
                .placeholder(R.drawable.no_poster)
                .error(R.drawable.no_poster)
                .into(holder.poster);

        // Copied into an effectively final local so the lambda can capture it.
        final int itemId = id;
        holder.mainLayout.setOnClickListener(v -> onItemClick(itemId, v));
        holder.mainLayout.setOnFocusChangeListener((v, hasFocus) -> onItemFocus(holder, v, hasFocus));
    }

    private void onItemClick(int itemId, View v) {
        // 0 is treated as "no target", so items without an id are not launched.
        if (itemId != 0) {
            NavigationHelper.launchMedia(context, String.valueOf(itemId), mediaType);
            // Finishing the actor page after the launch keeps it from staying on the back stack
            // beneath the new screen.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Focus scales to 1.05 and sets a card stroke of 5; losing focus scales back to 1.0 and sets
     * the stroke to 0. The card is null-checked before use.
     */
    private static void onItemFocus(@NonNull ViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            ViewAnimator2.animateScale(v, 1.05f, 1.05f, 150L);
            if(holder.cardView != null) holder.cardView.setStrokeWidth(5);
        } else {
            ViewAnimator2.animateScale(v, 1.0f, 1.0f, 150L);
            if(holder.cardView != null) holder.cardView.setStrokeWidth(0);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;
        final LinearLayout mainLayout;

        final MaterialCardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
            mainLayout = itemView.findViewById(R.id.item_linear);
            cardView = itemView.findViewById(R.id.item_card);
        }
    }
}
