/*
 * Shows a list of DramaTopic rows, each with a name and an image loaded through Glide, and passes
 * the tapped topic to an optional listener. The list is held by reference and replaced whole
 * through updateData, which redraws every row.
 */
package com.norrotec.rplayer.drama;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;

import java.util.List;

public class DramaAdapter extends RecyclerView.Adapter<DramaAdapter.DramaViewHolder> {
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(DramaTopic topic);
    }
    private List<DramaTopic> topicList;

    /**
     * Keeps the caller's list itself, not a copy. A null list shows as empty through getItemCount,
     * and a null listener makes taps do nothing.
     */
    public DramaAdapter(List<DramaTopic> topicList, OnItemClickListener listener) {
        this.topicList = topicList;
        this.listener = listener;
    }
    public static class DramaViewHolder extends RecyclerView.ViewHolder {
        TextView topicName;
        ImageView topicImage;

        public DramaViewHolder(View itemView) {
            super(itemView);
            topicName = itemView.findViewById(R.id.topicName);
            topicImage = itemView.findViewById(R.id.topicImage);
        }
    }

    @Override
    public DramaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the row take the parent's layout params while RecyclerView itself
        // decides when to attach it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_drama_topic, parent, false);
        return new DramaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DramaViewHolder holder, int position) {
        DramaTopic topic = topicList.get(position);

        holder.topicName.setText(topic.getName());

        Glide.with(holder.itemView.getContext())
                .load(topic.getImage())
                .into(holder.topicImage);

        // The listener is set again on every bind, so a recycled row reports the topic it shows
        // now and not one bound earlier.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(topic);
            }
        });
    }


    @Override
    public int getItemCount() {
        return topicList == null ? 0 : topicList.size();
    }


    /**
     * Only the reference is swapped, and every row is redrawn because no finer change notice is
     * sent.
     */
    public void updateData(List<DramaTopic> newList) {
        this.topicList = newList;
        notifyDataSetChanged();
    }
}
