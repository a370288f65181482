/*
 * The ViewPager2 adapter behind the actor page, always with exactly two pages: movies at position
 * 0 and TV shows at any other position. Each page is a grid RecyclerView, or an empty-state panel
 * when its list is null or empty. setMovieList and setTvList replace one list and rebind only that
 * page, and each bind builds a new CreditsAdapter. The grid has 3 columns, or 6 when a
 * shared-preferences override or the UI mode marks the device as a TV.
 */
package com.norrotec.rplayer.features.actor;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

public class CreditsViewPagerAdapter extends RecyclerView.Adapter<CreditsViewPagerAdapter.CreditsPageViewHolder> {

    private final Context context;
    /**
     * Both lists start empty, so pages bound before data arrives show the empty state instead of
     * failing.
     */
    private List<Movie> movieList = new ArrayList<>();
    private List<TvShow> tvList = new ArrayList<>();

    public CreditsViewPagerAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public CreditsPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.page_actor_credits, parent, false);
        return new CreditsPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CreditsPageViewHolder holder, int position) {
        if (position == 0) { // Tab Movies
            holder.bind(movieList, "movie");
        } else { // Tab TV Shows
            holder.bind(tvList, "tv");
        }
    }

    @Override
    public int getItemCount() {
        return 2; // Luôn có 2 tab: Movies và TV Shows
    }

    public void setMovieList(List<Movie> movies) {
        // A null list becomes empty. The list itself is stored as given, with no copy.
        this.movieList = movies != null ? movies : new ArrayList<>();
        notifyItemChanged(0); // Cập nhật chỉ tab Movies
    }

    public void setTvList(List<TvShow> tvShows) {
        this.tvList = tvShows != null ? tvShows : new ArrayList<>();
        notifyItemChanged(1); // Cập nhật chỉ tab TV Shows
    }

    /**
     * Non-static so that bind can reach the outer adapter's context for its strings.
     */
    public class CreditsPageViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;
        private final View emptyState;
        private final TextView emptyStateTitle;
        private final TextView empty_state_subtitle;

        public CreditsPageViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recyclerview_credits);
            emptyState = itemView.findViewById(R.id.empty_state);
            emptyStateTitle = emptyState.findViewById(R.id.empty_state_title);
            empty_state_subtitle = emptyState.findViewById(R.id.empty_state_subtitle);
            // 3 columns by default, 6 on a TV device.
            int spanCount = 3;
            if (isTvDevice(itemView.getContext())) {
                spanCount = 6;
            }
            // Set up the RecyclerView with a grid layout
            itemView.getContext();
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), spanCount));
        }

        private boolean isTvDevice(android.content.Context context) {
            // The "device_type_override" value in "user_data" decides first: "tv" forces the TV
            // layout, "phone" forbids it, and anything else, including the default "auto", falls
            // through to the UI mode check.
            String override = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("device_type_override", "auto");
            if ("tv".equals(override)) {
                return true;
            }
            if ("phone".equals(override)) {
                return false;
            }
            // Masking with UI_MODE_TYPE_MASK isolates the device-type bits of uiMode before
            // comparing them with UI_MODE_TYPE_TELEVISION.
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        }

        public void bind(List<?> dataList, String mediaType) {
            // A null or empty list hides the grid and shows the empty panel with its title and
            // subtitle strings.
            if (dataList == null || dataList.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyState.setVisibility(View.VISIBLE);
                emptyStateTitle.setText(context.getString(R.string.empty_state_default_title));
                empty_state_subtitle.setText(context.getString(R.string.search_no_results_title));
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyState.setVisibility(View.GONE);
                // A new CreditsAdapter is created on each bind, so each list update replaces the
                // grid's adapter instead of patching it.
                CreditsAdapter adapter = new CreditsAdapter(itemView.getContext(), dataList, mediaType);
                recyclerView.setAdapter(adapter);
            }
        }
    }
}
