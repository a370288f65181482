package com.norrotec.rplayer.features.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.HlsQuality;

import java.util.List;

public class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.ViewHolder> {
    private final List<HlsQuality> qualities;
    private final OnQualitySelectedListener listener;
    /**
     * -1 means no row is selected yet.
     */
    private int selectedPosition = -1;

    /**
     * Initializes a new instance of the QualityAdapter class.
     *
     * @param qualities The list of available HLS quality levels.
     * @param listener  The listener to be notified when a quality is selected.
     */
    public QualityAdapter(List<HlsQuality> qualities, OnQualitySelectedListener listener) {
        // The list is kept by reference, so any change to it must be followed by a notify call.
        this.qualities = qualities;
        this.listener = listener;
    }

    void handleItemClick(ViewHolder holder, HlsQuality hlsQuality, View view) {
        // The position is read from the holder at click time rather than captured at bind, because
        // rows can move after binding. Clicking the selected row again does nothing and does not
        // notify the listener.
        if (selectedPosition != holder.getAdapterPosition()) {
            // Rebinding both the old and new rows keeps exactly one row activated.
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(selectedPosition);
            listener.onQualitySelected(hlsQuality);
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items.
     */
    @Override
    public int getItemCount() {
        return qualities.size();
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the item at the given position.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HlsQuality quality = qualities.get(position);
        holder.qualityLabel.setText(quality.label);

        holder.itemView.setActivated(position == selectedPosition);
        // The listener is set on every bind because recycled holders would otherwise keep another
        // row's quality.
        holder.itemView.setOnClickListener(view -> handleItemClick(holder, quality, view));
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download_quality, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Interface definition for a callback to be invoked when a quality is selected.
     */
    public interface OnQualitySelectedListener {
        /**
         * Called when a new quality has been selected.
         *
         * @param quality The selected HlsQuality.
         */
        void onQualitySelected(HlsQuality quality);
    }

    /**
     * ViewHolder for the quality items in the RecyclerView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView qualityLabel;

        /**
         * Initializes a new instance of the ViewHolder class.
         *
         * @param itemView The item view.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            qualityLabel = itemView.findViewById(R.id.quality_label);
        }
    }
}
