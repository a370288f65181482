/*
 * Shows Movie or TvShow search results as poster cards, all sharing the one media type given at
 * construction. Each row sets its title, loads its poster with Glide, opens the item through
 * NavigationHelper on click, and scales up and outlines its card while focused. Rows are diffed by
 * id only when both items are the same class, so an item of any other class never matches.
 */
package com.norrotec.rplayer.features.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.BuildConfig;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.Objects;

import unnamed.ViewAnimator2;

public class SearchResultAdapter extends ListAdapter<Object, SearchResultAdapter.ResultViewHolder> {

    private final String mediaType;

    /**
     * The same id across a Movie and a TvShow still counts as different items, because a mixed
     * pair returns false.
     */
    private static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            if (oldItem instanceof Movie && newItem instanceof Movie) {
                return ((Movie) oldItem).getId() == ((Movie) newItem).getId();
            }
            if (oldItem instanceof TvShow && newItem instanceof TvShow) {
                return ((TvShow) oldItem).getId() == ((TvShow) newItem).getId();
            }
            return false;
        }

        // Only the title or name is compared, so a change to the poster path alone is not treated
        // as changed content.
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            if (oldItem instanceof Movie && newItem instanceof Movie) {
                return Objects.equals(((Movie) oldItem).getTitle(), ((Movie) newItem).getTitle());
            }
            if (oldItem instanceof TvShow && newItem instanceof TvShow) {
                return Objects.equals(((TvShow) oldItem).getName(), ((TvShow) newItem).getName());
            }
            return false;
        }
    };

    public SearchResultAdapter(String mediaType) {
        super(DIFF_CALLBACK);
        this.mediaType = mediaType;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_season, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, final int position) {
        holder.bind(getItem(position), mediaType);
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView titleText;
        final LinearLayout mainLayout;
        final MaterialCardView cardView;

        public ResultViewHolder(View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.item_poster);
            titleText = itemView.findViewById(R.id.item_title);
            mainLayout=itemView.findViewById(R.id.item_linear);
            cardView=itemView.findViewById(R.id.item_card);
        }
        /**
         * An item that is neither a Movie nor a TvShow keeps id 0, a null title and a null poster;
         * an id of 0 then turns the click into a no-op.
         */
        public void bind(Object item, final String mediaType) {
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
            titleText.setText(title);
            // The URL is IMAGE_URL + "w500" + posterPath. A null path loads null, and since the
            // placeholder and the error drawable are both no_poster, a missing poster still ends
            // on that image.
            Glide.with(itemView.getContext())
                    .load(posterPath != null ? BuildConfig.IMAGE_URL + "w500" + posterPath : null)
                    .placeholder(R.drawable.no_poster)
                    .error(R.drawable.no_poster)
                    .into(posterImage);

            // A final copy is needed because the lambda cannot capture id, which is reassigned
            // above.
            final int mediaId = id;
            mainLayout.setOnClickListener(v -> onResultClick(mediaId, mediaType, v));
            mainLayout.setOnFocusChangeListener(this::onResultFocusChange);
        }

        // Click and focus handlers set up by bind().

        private void onResultClick(int mediaId, String mediaType, View view) {
            // An id of 0 means no Movie or TvShow was bound, so there is nothing to open.
            if (mediaId == 0) {
                return;
            }
            NavigationHelper.launchMedia(itemView.getContext(), String.valueOf(mediaId), mediaType);
        }

        /**
         * On focus the row scales to 1.05 and the card gets a stroke width of 5. Losing focus
         * restores a scale of 1.0 and a stroke of 0. The card is checked for null because
         * findViewById returns null when the layout has no item_card.
         */
        private void onResultFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                ViewAnimator2.animateScale(view, 1.05F, 1.05F, 150L);
                if (cardView != null) {
                    cardView.setStrokeWidth(5);
                }
            } else {
                ViewAnimator2.animateScale(view, 1.0F, 1.0F, 150L);
                if (cardView != null) {
                    cardView.setStrokeWidth(0);
                }
            }
        }
    }

}
