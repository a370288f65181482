/*
 * Shows a list of Channel items as rows of names in a RecyclerView and reports the tapped row's
 * Channel to the OnChannelClick callback given at construction. The list is held by reference and
 * read by position on each bind. A caller that changes the list must notify the adapter.
 */
package com.norrotec.rplayer.sports;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Channel;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    public interface OnChannelClick {
        void onClick(Channel channel);
    }

    private final List<Channel> channels;
    private final OnChannelClick listener;

    public ChannelAdapter(List<Channel> channels, OnChannelClick listener) {
        this.channels = channels;
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txtChannelName);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching to the parent, because RecyclerView adds the view
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.name.setText(channel.getName());

        // The listener is replaced on every bind, so a recycled row reports the channel it now
        // shows rather than the one it showed before.
        holder.itemView.setOnClickListener(v -> onChannelItemClicked(this, channel, v));
    }

    /**
     * Static forwarder to the private handler, which passes the channel on to the listener.
     */
    public static void onChannelItemClicked(ChannelAdapter adapter, Channel channel, View view) {
        adapter.handleChannelClick(channel, view);
    }

    private void handleChannelClick(Channel channel, View view) {
        listener.onClick(channel);
    }
}
