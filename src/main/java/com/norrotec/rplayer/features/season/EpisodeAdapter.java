/*
 * Binds a list of episodes into rows, each showing a still image, title, air date and an overview
 * that collapses to two lines or expands in full. A row tap goes through isEpisodeUnaired, so an
 * episode whose air date is later than now shows a toast instead of reaching onPlayEpisode; the
 * download area calls onDownloadEpisode. The row whose season and episode numbers match
 * playingSeason and playingEpisode is drawn selected with its play overlay hidden.
 * setPlayingEpisode and updateData change this state and then rebind every row.
 */
package com.norrotec.rplayer.features.season;

import android.content.Context;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.models.Episode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.ViewAnimator2;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    private final Context context;
    private final List<Episode> episodes;
    private final EpisodeClickListener listener;
    private final DownloadTracker downloadTracker;
    private final String tvId;
    private final boolean hideDownloadButton;
    /**
     * Kept as strings and compared with the string form of each episode's numbers, so a null value
     * matches no row.
     */
    private String playingSeason;
    private String playingEpisode;

    /**
     * Adapter positions whose overview is expanded; it survives rebinds from setPlayingEpisode and
     * is emptied only by updateData.
     */
    private final Set<Integer> expandedItems = new HashSet<>();

    public interface EpisodeClickListener {
        void onPlayEpisode(Episode episode);
        void onDownloadEpisode(Episode episode);
    }

    /**
     * The episodes list is kept by reference and updateData clears and refills it, so the caller
     * must pass a mutable list.
     */
    public EpisodeAdapter(Context context, List<Episode> episodes, EpisodeClickListener listener, DownloadTracker downloadTracker, String tvId, boolean hideDownloadButton, String playingSeason, String playingEpisode) {
        this.context = context;
        this.episodes = episodes;
        this.listener = listener;
        this.downloadTracker = downloadTracker;
        this.tvId = tvId;
        this.hideDownloadButton = hideDownloadButton;
        this.playingSeason = playingSeason;
        this.playingEpisode = playingEpisode;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Episode episode = episodes.get(position);

        // Background, focusability and clickability are set on every bind so a recycled row always
        // comes back in the same base state.
        holder.rootLayout.setBackgroundResource(R.drawable.episode_item_bg);
        holder.rootLayout.setFocusable(true);
        holder.rootLayout.setClickable(true);

        holder.episodeTitle.setText(episode.getName());
        holder.episodeAirDate.setText(episode.getAirDate());

        String overview = episode.getOverview();
        // With no overview text the expand button is hidden too, so there is nothing to toggle.
        if (TextUtils.isEmpty(overview)) {
            holder.episodeOverview.setVisibility(View.GONE);
            holder.expandBtn.setVisibility(View.GONE);
        } else {
            holder.episodeOverview.setVisibility(View.VISIBLE);
            holder.expandBtn.setVisibility(View.VISIBLE);

            holder.episodeOverview.setText(overview);

            // Collapsed means two lines ending in an ellipsis with the arrow at 90 degrees;
            // expanded means unlimited lines, no ellipsis and the arrow at -90 degrees.
            boolean isExpanded = expandedItems.contains(position);
            holder.episodeOverview.setMaxLines(isExpanded ? Integer.MAX_VALUE : 2);
            holder.episodeOverview.setEllipsize(isExpanded ? null : TextUtils.TruncateAt.END);
            holder.expandBtn.setRotation(isExpanded ? -90f : 90f);

            // The click flips membership of this position in expandedItems, so the state still
            // holds when the row is rebound after scrolling.
            holder.expandBtn.setOnClickListener(v -> {
                boolean newExpandedState = !expandedItems.contains(position);
                if (newExpandedState) {
                    expandedItems.add(position);
                } else {
                    expandedItems.remove(position);
                }
                // Started before the max-lines change so the row's parent animates the height
                // change instead of jumping.
                TransitionManager.beginDelayedTransition((ViewGroup) holder.rootLayout.getParent(), new AutoTransition());
                holder.episodeOverview.setMaxLines(newExpandedState ? Integer.MAX_VALUE : 2);
                holder.episodeOverview.setEllipsize(newExpandedState ? null : TextUtils.TruncateAt.END);
                holder.expandBtn.setRotation(newExpandedState ? -90f : 90f);
            });
        }

        if (this.hideDownloadButton) {
            holder.downloadLayout.setVisibility(View.GONE);
        } else {
            holder.downloadLayout.setVisibility(View.VISIBLE);
        }

        // Load ảnh bằng Glide
        String stillPath = episode.getStillPath();
        // A missing still path loads the no_backdrop drawable by resource id, which is why the
        // model is typed Object; otherwise the URL is IMAGE_URL followed by "w500" and the path.
        Object imageUrl = TextUtils.isEmpty(stillPath) ? (Object) R.drawable.no_backdrop : com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + stillPath;
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.no_backdrop)
                .into(holder.episodeImage);

        // For example season 2 episode 5 gives "2" and "5", which must equal playingSeason and
        // playingEpisode exactly.
        boolean isPlaying = String.valueOf(episode.getSeasonNumber()).equals(playingSeason) &&
                String.valueOf(episode.getEpisodeNumber()).equals(playingEpisode);

        holder.rootLayout.setSelected(isPlaying);
        holder.playIconOverlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        // Reads the air date at click time, so a date passing while the list stays open lets the
        // episode play.
        holder.rootLayout.setOnClickListener(v -> {
            if (isEpisodeUnaired(episode.getAirDate())) {
                Toast.makeText(context, context.getString(R.string.episode_unaired_message, episode.getAirDate()), Toast.LENGTH_SHORT).show();
            } else {
                listener.onPlayEpisode(episode);
            }
        });

        holder.downloadLayout.setOnClickListener(v -> listener.onDownloadEpisode(episode));

        // Phóng to nhẹ khi item nhận focus
        holder.rootLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ViewAnimator2.animateScale(v, 1.02f, 1.02f, 200L);
            } else {
                ViewAnimator2.animateScale(v, 1.0f, 1.0f, 200L);
            }
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * Rebinds all rows because the old highlighted row and the new one both need redrawing.
     */
    public void setPlayingEpisode(String season, String episode) {
        this.playingSeason = season;
        this.playingEpisode = episode;
        notifyDataSetChanged();
    }

    /**
     * Expanded positions are cleared because they refer to rows of the old list.
     */
    public void updateData(List<Episode> newEpisodes) {
        episodes.clear();
        expandedItems.clear();
        if (newEpisodes != null) episodes.addAll(newEpisodes);
        notifyDataSetChanged();
    }

    /**
     * Views are looked up once when a row is inflated and reused on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout, downloadLayout;
        ImageView episodeImage, playIconOverlay, downloadIcon, expandBtn;
        TextView episodeTitle, episodeAirDate, episodeOverview;
        ProgressBar episodeProgress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root_layout);
            downloadLayout = itemView.findViewById(R.id.download_layout);
            episodeImage = itemView.findViewById(R.id.episode_image);
            playIconOverlay = itemView.findViewById(R.id.play_icon_overlay);
            downloadIcon = itemView.findViewById(R.id.download_icon);
            expandBtn = itemView.findViewById(R.id.expand_btn);
            episodeTitle = itemView.findViewById(R.id.episode_title);
            episodeAirDate = itemView.findViewById(R.id.episode_air_date);
            episodeOverview = itemView.findViewById(R.id.episode_overview);
            episodeProgress = itemView.findViewById(R.id.episode_progress);
        }
    }

    /**
     * The date is parsed with no time part, so it means midnight in the device time zone: an
     * episode airing today counts as aired, since that midnight is already past.
     */
    private static boolean isEpisodeUnaired(String airDateStr) {
        if (airDateStr == null || airDateStr.isEmpty()) {
            return false; // Nếu không có ngày, luôn cho phép xem
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date airDate = sdf.parse(airDateStr);
            Date today = new Date();
            // Trả về true nếu ngày phát sóng nằm SAU ngày hôm nay
            return airDate != null && airDate.after(today);
        } catch (ParseException e) {
            // Nếu không đọc được ngày, cũng coi như đã ra mắt để người dùng vẫn có thể xem
            return false;
        }
    }
}
