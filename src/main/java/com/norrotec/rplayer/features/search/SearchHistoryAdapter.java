/*
 * Lists past search queries as rows, each wired to two callbacks from the caller: tapping the row
 * passes its query to the first, and tapping the delete icon passes it to the second. New lists
 * arrive through submitList and are diffed by string equality, so rows are matched by their text.
 */
package com.norrotec.rplayer.features.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;

import java.util.function.Consumer;

public class SearchHistoryAdapter extends ListAdapter<String, SearchHistoryAdapter.HistoryViewHolder> {

    private final Consumer<String> onItemClickListener;
    private final Consumer<String> onDeleteClickListener;

    /**
     * Items and contents both compare by equals, because a query string is its own identity; two
     * equal strings in one list count as the same item.
     */
    private static final DiffUtil.ItemCallback<String> DIFF_CALLBACK = new DiffUtil.ItemCallback<String>() {
        @Override
        public boolean areContentsTheSame(String oldItem, String newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(String oldItem, String newItem) {
            return oldItem.equals(newItem);
        }
    };

    public SearchHistoryAdapter(Consumer<String> onItemClickListener, Consumer<String> onDeleteClickListener) {
        super(DIFF_CALLBACK);
        this.onItemClickListener = onItemClickListener;
        this.onDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        String historyItem = getItem(position);
        holder.bind(historyItem, onItemClickListener, onDeleteClickListener);
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView queryText;
        ImageView iconDelete;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            queryText = itemView.findViewById(R.id.textview_query);
            iconDelete = itemView.findViewById(R.id.icon_delete_history);
        }

        /**
         * Listeners are set again on every bind because a recycled holder moves between queries.
         * Each lambda captures this bind's item, so a click reports the query currently shown.
         */
        public void bind(final String item, final Consumer<String> onItemClickListener, final Consumer<String> onDeleteClickListener) {
            queryText.setText(item);
            // When the whole row is clicked, invoke the item click listener.
            itemView.setOnClickListener(v -> onItemClickListener.accept(item));
            // When the delete icon is clicked, invoke the delete listener.
            iconDelete.setOnClickListener(v -> onDeleteClickListener.accept(item));
        }
    }
}
