package com.norrotec.rplayer.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds downloads to rows. submitList replaces the whole list. Between rebinds,
 * updateProgressAndSpeed refreshes progress and speed on the visible rows.
 */
public class DownloadItemAdapter extends RecyclerView.Adapter<DownloadItemAdapter.ViewHolder> {
    private final Context context;
    private final DownloadTracker downloadTracker;
    private List<Download> downloadList;

    public DownloadItemAdapter(Context context, DownloadTracker downloadTracker) {
        this.context = context;
        this.downloadList = new ArrayList<>();
        this.downloadTracker = downloadTracker;
    }

    private void playMedia(Download download, String title) {
        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("MediaType", "offline");
        // "movie_{id}" and "show_{id}_s{season}_e{episode}" give the title's own id, type and
        // episode, under which the player finds the download again; drama ids stay as they are.
        Matcher show = Pattern.compile("show_(.+)_s(\\d+)_e(\\d+)").matcher(download.request.id);
        if (show.matches()) {
            intent.putExtra("ItemId", show.group(1));
            intent.putExtra("ItemType", "tv");
            intent.putExtra("Season", show.group(2));
            intent.putExtra("Episode", show.group(3));
        } else if (download.request.id.startsWith("movie_")) {
            intent.putExtra("ItemId", download.request.id.substring("movie_".length()));
            intent.putExtra("ItemType", "movie");
        } else {
            intent.putExtra("ItemId", download.request.id);
        }
        intent.putExtra("Title", title);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Download download = downloadList.get(position);
        BaseBundle metadata = DownloadTracker.getMediaMetadata(download);

        // The localized unknown title stays when the metadata is null or has no "title" key.
        String title = context.getString(R.string.unknown_title);
        if (metadata != null) {
            title = metadata.getString("title", title);
        }

        // Load Thumbnail
        String backdropUrl = metadata != null ? metadata.getString("artworkUri") : null;
        
        String duration = null;
        if (metadata != null){
            duration = metadata.getString("duration");
        }
        
        holder.title.setText(title);
        // The placeholder and error images are the same drawable, so missing or failing artwork
        // always ends on no_backdrop.
        Glide.with(context)
                .load(backdropUrl)
                .placeholder(R.drawable.no_backdrop)
                .error(R.drawable.no_backdrop)
                .into(holder.thumbnail);

        // The click lambdas capture the title as resolved at bind time.
        final String clickTitle = title;
        holder.optionsButton.setOnClickListener(v -> handleOptionsClick(download, clickTitle, v));
        holder.optionsButton.setEnabled(true);

        // Holders are recycled, so everything a case below may change is reset first. Otherwise a
        // row could keep the previous item's hidden bar, visible speed text or old speed sample.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.duration.setVisibility(View.GONE);
        holder.speedText.setVisibility(View.GONE);
        holder.lastUpdateTime = 0;
        holder.lastDownloadedBytes = 0;

        // The states follow the status strings: 0 and 7 queued, 1 paused or stopped, 2
        // downloading, 3 completed, 4 failed, 5 removing. Only state 3 makes the row clickable for
        // playback.
        switch (download.state) {
            case 0:
            case 7:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);

                holder.progressBar.setIndeterminate(true);
                holder.statusText.setText(R.string.queued);
                break;
            case 2:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);

                holder.progressBar.setIndeterminate(false);
                float percentDownloaded = download.getPercentDownloaded();
                
                // -1 marks an unknown percentage. In that case the bar switches back to
                // indeterminate and a plain status is shown.
                if (percentDownloaded != -1f) {
                    holder.progressBar.setProgress((int) percentDownloaded);
                    holder.statusText.setTextLocale(Locale.US);
                    // The value is formatted with Locale.US so the decimal point stays '.' and
                    // Float.parseFloat can read it back. The result is a one-decimal float, for
                    // example 42.37 becomes 42.4.
                    String formattedPercentage = String.format(Locale.US, "%.1f", percentDownloaded);
                    String statusWithPercentage = holder.itemView.getContext().getString(
                            R.string.download_status_downloading_with_percent,
                            Float.parseFloat(formattedPercentage)
                    );
                    holder.statusText.setText(statusWithPercentage);
                } else {
                    holder.progressBar.setIndeterminate(true);
                    holder.statusText.setText(R.string.downloading);
                }
                // Only downloading rows show speed text. updateProgressAndSpeed fills it in.
                holder.speedText.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.linear_media_item.setOnClickListener(v -> handleItemClick(download, clickTitle, v));
                holder.linear_media_item.setClickable(true);

                holder.progressBar.setVisibility(View.GONE);
                // Size is shown in MiB with two decimals. For example, 5,242,880 bytes shows as
                // "5.00".
                String sizeMBStr = String.format(Locale.US, "%.2f", download.getBytesDownloaded() / (1024f * 1024f));
                holder.statusText.setTextLocale(Locale.US);
                holder.statusText.setTextDirection(View.TEXT_DIRECTION_LTR);
                holder.statusText.setText(context.getString(R.string.download_status_completed_with_size, sizeMBStr));
                break;
            case 4:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);

                holder.progressBar.setVisibility(View.GONE);
                holder.statusText.setText(R.string.download_status_failed);
                break;
            case 5:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);

                holder.progressBar.setIndeterminate(true);
                holder.statusText.setText(R.string.download_status_removing);
                // Options stay disabled while a removal is in progress, and for any unknown state.
                holder.optionsButton.setEnabled(false);
                break;
            case 1:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);

                holder.progressBar.setIndeterminate(false);
                float percent = download.getPercentDownloaded();
                holder.progressBar.setProgress(percent != -1f ? (int) percent : 0);
                // A stopReason of 1 reads as paused. Any other value reads as stopped.
                holder.statusText.setText(
                        download.stopReason == 1
                                ? context.getString(R.string.download_status_paused)
                                : context.getString(R.string.download_status_stopped)
                );
                break;
            default:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);

                holder.progressBar.setVisibility(View.GONE);
                holder.statusText.setText(R.string.download_status_unknown);

                holder.optionsButton.setEnabled(false);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * The list reference is stored as given, and every row is rebound. The caller should not
     * change the list afterwards.
     */
    public void submitList(List<Download> newDownloads) {
        this.downloadList = newDownloads;
        notifyDataSetChanged();
    }

    public void handleOptionsClick(Download download, String title, View v) {
        showOptionsBottomSheet(download, title);
    }

    public void handleItemClick(Download download, String title, View v) {
        playMedia(download, title);
    }

    // Click handlers used by the options sheet and the confirmation dialogs
    private void handleCancelConfirm(Download download, BottomSheetDialog dialog, View v) {
        downloadTracker.removeDownload(download);
        dialog.dismiss();
    }

    private static void handleCancelDismiss(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    private void handleDeleteConfirm(Download download, BottomSheetDialog dialog, View v) {
        downloadTracker.removeDownload(download);
        dialog.dismiss();
    }

    private static void handleDeleteDismiss(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    private void showOptionsBottomSheet(Download download, String title) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View sheet = LayoutInflater.from(context).inflate(R.layout.sheet_download_options, null);
        dialog.setContentView(sheet);
        ((TextView) sheet.findViewById(R.id.dialog_title)).setText(title);
        View playResume = sheet.findViewById(R.id.option_play_resume);
        View pause = sheet.findViewById(R.id.option_pause);
        View retry = sheet.findViewById(R.id.option_retry);
        View cancel = sheet.findViewById(R.id.option_cancel);
        View delete = sheet.findViewById(R.id.option_delete);
        ImageView playResumeIcon = sheet.findViewById(R.id.option_play_resume_icon);
        TextView playResumeText = sheet.findViewById(R.id.option_play_resume_text);
        // Completed downloads play or get deleted; running ones pause or get cancelled; paused ones
        // resume; failed ones retry.
        int state = download.state;
        playResume.setVisibility(state == Download.STATE_COMPLETED || state == Download.STATE_STOPPED ? View.VISIBLE : View.GONE);
        pause.setVisibility(state == Download.STATE_DOWNLOADING ? View.VISIBLE : View.GONE);
        retry.setVisibility(state == Download.STATE_FAILED ? View.VISIBLE : View.GONE);
        cancel.setVisibility(state == Download.STATE_COMPLETED ? View.GONE : View.VISIBLE);
        delete.setVisibility(state == Download.STATE_COMPLETED ? View.VISIBLE : View.GONE);
        playResumeText.setText(state == Download.STATE_COMPLETED ? R.string.play_video : R.string.resume_download);
        playResumeIcon.setImageResource(R.drawable.player_play);
        playResume.setOnClickListener(v -> handlePlayOrToggle(download, title, dialog, v));
        pause.setOnClickListener(v -> handleTogglePause(download, dialog, v));
        retry.setOnClickListener(v -> handleRetry(download, dialog, v));
        cancel.setOnClickListener(v -> handleCancelFromSheet(download, title, dialog, v));
        delete.setOnClickListener(v -> handleDeleteFromSheet(download, title, dialog, v));
        dialog.show();
    }

    /**
     * Completed downloads play. Any other state toggles pause and resume. The sheet closes either
     * way.
     */
    private void handlePlayOrToggle(Download download, String title, BottomSheetDialog dialog, View v) {
        if (download.state == Download.STATE_COMPLETED) {
            playMedia(download, title);
        } else {
            downloadTracker.togglePauseResume(download);
        }
        dialog.dismiss();
    }

    private void handleTogglePause(Download download, BottomSheetDialog dialog, View v) {
        downloadTracker.togglePauseResume(download);
        dialog.dismiss();
    }

    private void handleRetry(Download download, BottomSheetDialog dialog, View v) {
        downloadTracker.retryDownload(download);
        dialog.dismiss();
    }

    /**
     * The confirmation dialog is requested before the sheet is dismissed.
     */
    private void handleCancelFromSheet(Download download, String title, BottomSheetDialog dialog, View v) {
        showCancelConfirmationDialog(download, title);
        dialog.dismiss();
    }

    private void handleDeleteFromSheet(Download download, String title, BottomSheetDialog dialog, View v) {
        showDeleteConfirmationDialog(download, title);
        dialog.dismiss();
    }

    private void showCancelConfirmationDialog(Download download, String mediaTitle) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View sheet = LayoutInflater.from(context).inflate(R.layout.sheet_deletedownload, null);
        dialog.setContentView(sheet);
        ((TextView) sheet.findViewById(R.id.dialog_title)).setText(R.string.cancel_download_dialog_title);
        ((TextView) sheet.findViewById(R.id.tx_subtitle)).setText(context.getString(R.string.cancel_download_dialog_message, mediaTitle));
        TextView confirm = sheet.findViewById(R.id.btn_dialog_confirm);
        confirm.setText(R.string.cancel_download_dialog_confirm_button);
        confirm.setOnClickListener(v -> handleCancelConfirm(download, dialog, v));
        sheet.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> handleCancelDismiss(dialog, v));
        dialog.show();
    }

    private void showDeleteConfirmationDialog(Download download, String mediaTitle) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View sheet = LayoutInflater.from(context).inflate(R.layout.sheet_deletedownload, null);
        dialog.setContentView(sheet);
        ((TextView) sheet.findViewById(R.id.dialog_title)).setText(R.string.delete_download_dialog_title);
        ((TextView) sheet.findViewById(R.id.tx_subtitle)).setText(context.getString(R.string.delete_download_dialog_message, mediaTitle));
        TextView confirm = sheet.findViewById(R.id.btn_dialog_confirm);
        confirm.setText(R.string.delete_download_dialog_confirm_button);
        confirm.setOnClickListener(v -> handleDeleteConfirm(download, dialog, v));
        sheet.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> handleDeleteDismiss(dialog, v));
        dialog.show();
    }

    /**
     * Updates only the rows currently attached, in place and without rebinding. The speed estimate
     * depends on this being called repeatedly.
     */
    public void updateProgressAndSpeed(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View childView = recyclerView.getChildAt(i);
            if (childView == null) continue;

            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
            int position = viewHolder != null ? viewHolder.getAbsoluteAdapterPosition() : -1;
            // Rows with no adapter position, or past the end of the current list, are skipped.
            // This can happen right after submitList swaps the list.
            if (position == -1 || position >= downloadList.size()) continue;

            DownloadItemAdapter.ViewHolder itemHolder = (DownloadItemAdapter.ViewHolder) recyclerView.getChildViewHolder(childView);
            Download item = downloadList.get(position);

            // Clearing lastUpdateTime means the first tick after the download resumes only takes a
            // sample. It does not report a speed measured across the pause.
            if (item.state != Download.STATE_DOWNLOADING) {
                itemHolder.speedText.setVisibility(View.GONE);
                itemHolder.lastUpdateTime = 0;
                continue;
            }

            float percentDownloaded = item.getPercentDownloaded();

            // Determinate
            if (percentDownloaded != -1f) {
                itemHolder.progressBar.setIndeterminate(false);
                itemHolder.progressBar.setProgress((int) percentDownloaded);

                // This passes the raw float to the format string, unlike the one-decimal value
                // used in onBindViewHolder.
                String confirmLatinPercent = String.format(Locale.US, context.getString(R.string.download_status_downloading_with_percent), percentDownloaded);
                itemHolder.statusText.setText(confirmLatinPercent);
            }

            // Speed calc
            long currentTime = System.currentTimeMillis();
            long currentBytes = item.getBytesDownloaded();
            // A speed needs an earlier sample and a clock that moved forward. For example,
            // 2,097,152 bytes over 1000 ms gives 2,097,152 B/s, which shows as "2.0 MB/s".
            if (itemHolder.lastUpdateTime > 0 && currentTime > itemHolder.lastUpdateTime) {
                long timeDiff = currentTime - itemHolder.lastUpdateTime;
                long byteDiff = currentBytes - itemHolder.lastDownloadedBytes;
                if (timeDiff > 0) {
                    double speedBps = (byteDiff * 1000.0) / timeDiff;
                    String formattedSpeed = formatSpeed(speedBps);
                    itemHolder.speedText.setText(formattedSpeed);
                    itemHolder.speedText.setVisibility(View.VISIBLE);
                }
            }
            // The sample is stored even when no speed was shown, so the first tick after a bind
            // only seeds it.
            itemHolder.lastUpdateTime = currentTime;
            itemHolder.lastDownloadedBytes = currentBytes;
        }
    }
    
    private String formatSpeed(double bytesPerSecond) {
        // A negative rate, where the byte count went down, yields empty text.
        if (bytesPerSecond < 0) return "";
        double kbps = bytesPerSecond / 1024.0;
        // Rates below 1024 KB/s stay in KB/s. For example, 512,000 B/s shows as "500.0 KB/s".
        if (kbps < 1024.0) {
            return String.format(Locale.US, "%.1f KB/s", kbps);
        } else {
            double mbps = kbps / 1024.0;
            return String.format(Locale.US, "%.1f MB/s", mbps);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView statusText;
        final ProgressBar progressBar;
        final ImageButton optionsButton;
        final LinearLayout linear_media_item;
        final ImageView thumbnail;
        final TextView duration;
        final TextView speedText;

        /**
         * The previous speed sample for this row. A lastUpdateTime of 0 means there is no sample
         * yet.
         */
        long lastUpdateTime = 0;
        long lastDownloadedBytes = 0;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.download_title);
            statusText = itemView.findViewById(R.id.download_status_text);
            progressBar = itemView.findViewById(R.id.download_progress_bar);
            optionsButton = itemView.findViewById(R.id.download_options_button);
            linear_media_item = itemView.findViewById(R.id.linear_media_item);
            thumbnail = itemView.findViewById(R.id.download_thumbnail);
            duration = itemView.findViewById(R.id.download_duration);
            speedText = itemView.findViewById(R.id.download_speed_text);
        }
    }
}
