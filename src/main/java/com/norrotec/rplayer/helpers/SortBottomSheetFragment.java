/*
 * Shows every SortOrder as a tappable list in a dialog, with a checkmark beside the current one,
 * and reports the choice to the host. newInstance puts the current order in the arguments,
 * onCreate reads it back and onCreateView builds the adapter. A row click goes through
 * ItemClickListener to the adapter's listener, which here forwards to the host and dismisses the
 * dialog.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.SortOrder;

public class SortBottomSheetFragment extends DialogFragment {

    private SortOrder currentSortOrder;
    private OnSortOptionSelectedListener listener;

    private static String ARG_CURRENT_SORT_ORDER = "current_sort_order";

    /**
     * Passing the order through the arguments Bundle rather than a field lets it survive the
     * fragment being recreated by the framework.
     */
    public static SortBottomSheetFragment newInstance(SortOrder currentSortOrder) {
        SortBottomSheetFragment fragment = new SortBottomSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT_SORT_ORDER, currentSortOrder);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnSortOptionSelectedListener {
        void onSortSelected(SortOrder sortOrder);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context fails immediately
        // with a RuntimeException instead of failing later on a click.
        if (context instanceof OnSortOptionSelectedListener) {
            listener = (OnSortOptionSelectedListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnSortOptionSelectedListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments currentSortOrder stays null and no row shows a checkmark.
            currentSortOrder = (SortOrder) getArguments().getSerializable(ARG_CURRENT_SORT_ORDER);
        }
    }

        @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_sort_actor, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.sort_options_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setFocusable(true);
        // FOCUS_AFTER_DESCENDANTS lets rows take focus first, so key navigation lands on items and
        // the list itself takes focus only when none can.
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        SortOrder[] options = SortOrder.values();
        SortOptionsAdapter adapter =
                new SortOptionsAdapter(
                        options,
                        currentSortOrder,
                        order -> {
                            listener.onSortSelected(order);
                            dismiss();
                        });

        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Static, so it holds no fragment reference; it sees only the options, the current order and
     * the listener it is given.
     */
    public static class SortOptionsAdapter
            extends RecyclerView.Adapter<SortOptionsAdapter.ViewHolder> {

        private final SortOrder[] sortOptions;
        private final SortOrder currentSortOrder;
        private final OnSortOptionSelectedListener itemListener;

        public SortOptionsAdapter(
                SortOrder[] sortOptions,
                SortOrder currentSortOrder,
                OnSortOptionSelectedListener listener) {
            this.sortOptions = sortOptions;
            this.currentSortOrder = currentSortOrder;
            this.itemListener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_sort_option, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SortOrder order = sortOptions[position];
            holder.title.setText(holder.itemView.getContext().getString(order.getStringResId()));
            holder.checkmark.setVisibility(
                    order == currentSortOrder ? View.VISIBLE : View.GONE);
            // A fresh listener is set on every bind so a recycled row reports the order it now
            // shows, not the one it showed before.
            holder.itemView.setOnClickListener(
                    new ItemClickListener(this, order, 0));
        }

        /**
         * Called from ItemClickListener for kind 0.
         */
        public static void runItemClick(SortOptionsAdapter adapter, SortOrder order, View view) {
            adapter.itemListener.onSortSelected(order);
        }

        @Override
        public int getItemCount() {
            return sortOptions.length;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final ImageView checkmark;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.sort_option_title);
                checkmark = itemView.findViewById(R.id.sort_option_checkmark);
            }
        }
    }
}
