/*
 * Binds item maps holding title, poster and id into cards of the item_season layout. The list is
 * the one passed in, so addItems and the list's owner change the same data, and addItems reports
 * only the appended range. Each bind sets the title on one ellipsized line and loads the poster
 * through Glide with rounded corners and a no_poster fallback. A click opens the item through
 * NavigationHelper with the adapter's itemType, and the card scales and gets an outline while it
 * holds focus.
 */
package com.norrotec.rplayer.features.allcontent;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;

import java.util.List;
import java.util.Map;

import unnamed.ViewAnimator2;

public class AllContentAdapter extends RecyclerView.Adapter<AllContentAdapter.ViewHolder> {
    private final Context context;
    /**
     * Kept as given rather than copied, so changes made by the owner show here once the owner
     * notifies.
     */
    private final List<Map<String, Object>> dataList;
    /**
     * Passed along with every click to NavigationHelper.launchMedia.
     */
    private final String itemType;

    public AllContentAdapter(Context context, List<Map<String, Object>> dataList, String itemType) {
        this.context = context;
        this.dataList = dataList;
        this.itemType = itemType;
    }

    public void addItems(List<Map<String, Object>> newItems) {
        // Read before appending so the notified range covers only the new rows: with 20 rows and
        // 20 new ones, positions 20 to 39 are reported as inserted.
        int startPosition = dataList.size();
        dataList.addAll(newItems);
        notifyItemRangeInserted(startPosition, newItems.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(dataList.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView poster;
        final LinearLayout mainLayout;
        final MaterialCardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            poster = itemView.findViewById(R.id.item_poster);
            mainLayout = itemView.findViewById(R.id.item_linear);
            cardView = itemView.findViewById(R.id.item_card);
        }

        public void bind(Map<String, Object> item) {
            String titleText = (String) item.get("title");
            title.setText(titleText);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);

            // Null when the item had no poster path; Glide then shows the no_poster drawable.
            String posterUrl = (String) item.get("poster");

            Glide.with(context)
                    .load(posterUrl)
                    .placeholder(R.drawable.no_poster)
                    .error(R.drawable.no_poster)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(new RequestOptions().transform(new RoundedCorners(25)))
                    .into(poster);

            mainLayout.setOnClickListener(v -> {
                // The id is the string built when the item was parsed, or "0" when the source had
                // none.
                NavigationHelper.launchMedia(context, String.valueOf(item.get("id")), itemType);
            });

            // Listeners are set again on every bind, so a recycled holder always acts on its
            // current item.
            mainLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    // Animate and show border
                    ViewAnimator2.animateScale(view, 1.05f, 1.05f, 150);
                    // The stroke changes only when the layout has an item_card view.
                    if (cardView != null) cardView.setStrokeWidth(5);
                } else {
                    // Reset animation and hide border
                    ViewAnimator2.animateScale(view, 1.0f, 1.0f, 150);
                    if (cardView != null) cardView.setStrokeWidth(0);
                }
            });
        }
    }
}
