/*
 * Shows a player options panel with two single-choice lists, one for video quality and one for
 * servers, and sends the user's choice back to the hosting ReeznPlayer activity. The lists are fed
 * through the activity-scoped PlayerPreferencesViewModel: onViewCreated builds the adapters, then
 * attaches observers, then asks the activity's server helper for the server names. Each observer
 * copies incoming values into the fragment's own lists, which the adapters read directly. A click
 * writes the new index to the view model, tells the activity or server helper, and pops the panel
 * off the back stack.
 */
package com.norrotec.rplayer.features.player;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Player options sheet with selectable lists for video quality and servers.
 */
public class PlayerPreferencesFragment extends Fragment {

    /**
     * Scoped to the activity, so the player activity and this panel read and write the same
     * instance.
     */
    private PlayerPreferencesViewModel viewModel;

    private RecyclerView recyclerQuality, recyclerServer;
    private OptionAdapter qualityAdapter, serverAdapter;

    /**
     * The adapters are built on these same list objects, so the observers edit them in place and
     * then notify the adapter instead of replacing them.
     */
    private final List<String> qualityList = new ArrayList<>();
    private final List<String> serverList = new ArrayList<>();

    /**
     * Static factory method.
     */
    public static PlayerPreferencesFragment newInstance() {
        return new PlayerPreferencesFragment();
    }

    private final List<String> speedLabels = new ArrayList<>();
    private final List<Float> speedValues = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate so the view model exists before onViewCreated attaches observers and
        // calls populateServers.
        viewModel = new ViewModelProvider(requireActivity()).get(PlayerPreferencesViewModel.class);
    }

    /**
     * {@inheritDoc}
     * Inflates {@code R.layout.sheet_playeroptions} as the fragment's view hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_playeroptions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerQuality = view.findViewById(R.id.recycler_quality);
        recyclerServer = view.findViewById(R.id.recycler_server);
        // Adapters must exist before the observers run, because the apply methods only refresh the
        // lists through them.
        setupLists();
        setupObservers();
        // Runs after setupObservers so the server names it writes to the view model reach
        // applyServers through the observer.
        populateServers();

        View closeButton = view.findViewById(R.id.btn_close_menu);
        if (closeButton != null) closeButton.setOnClickListener(this::closeSheet);
        // The panel takes the touches on it, so they don't reach the player below.
        view.setOnClickListener(PlayerPreferencesFragment::consumeClick);
        // Posting queues the runnable on the view's message queue, so it runs after this method
        // returns and the views are attached.
        view.post(new PlayerActionRunnable(this, 6));
    }

    /**
     * Gives focus to the first server row, or to the list itself while it has no child views yet;
     * does nothing once the fragment is detached.
     */
    void focusServerList() {
        if (isAdded()) {
            if (recyclerServer != null) {
                if (recyclerServer.getChildCount() > 0) {
                    recyclerServer.getChildAt(0).requestFocus();
                } else {
                    recyclerServer.requestFocus();
                }
            }
        }
    }

    /**
     * Reads the server names from the activity's helper and preselects the one matching the view
     * model's current server name. If the host is not a ReeznPlayer or the helper is null, the
     * view model is left untouched.
     */
    private void populateServers() {
        if (getActivity() instanceof ReeznPlayer) {
            PlayerServerHelper helper = ((ReeznPlayer) getActivity()).getServerHelper();
            if (helper != null) {
                List<String> names = helper.getAvailableServerNames();
                String current = viewModel.getServerName().getValue();
                if (names != null && !names.isEmpty()) {
                    // Preselect the server currently in use, defaulting to the first one
                    int selected = 0;
                    for (int i = 0; i < names.size(); i++) {
                        if (names.get(i).equals(current)) {
                            selected = i;
                            break;
                        }
                    }
                    viewModel.setAvailableServers(names);
                    viewModel.setSelectedServerIndex(selected);
                    return;
                }
                // With no names, an empty list is published and the selected index keeps its last
                // value.
                viewModel.setAvailableServers(new ArrayList<>());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setupObservers() {
        viewModel.getAvailableQualities().observe(getViewLifecycleOwner(), value -> applyQualities(value));
        viewModel.getSelectedQualityIndex().observe(getViewLifecycleOwner(), value -> applyQualityIndex(value));
        viewModel.getAvailableServers().observe(getViewLifecycleOwner(), value -> applyServers(value));
        viewModel.getSelectedServerIndex().observe(getViewLifecycleOwner(), value -> applyServerIndex(value));
    }

    /**
     * Copies the view model's qualities into the shared list; a null or empty list becomes the
     * single localized "auto" label, so the quality list never shows empty.
     */
    private void applyQualities(List<String> items) {
        qualityList.clear();
        if (items == null || items.isEmpty()) {
            qualityList.add(getString(R.string.quality_auto));
        } else {
            qualityList.addAll(items);
        }
        if (qualityAdapter != null) qualityAdapter.notifyDataSetChanged();
    }

    private void applyQualityIndex(Integer index) {
        if (index == null || qualityAdapter == null) return;
        // Indexes outside the current list are dropped, so a stale index left over from a longer
        // list does not select a missing row.
        if (index >= 0 && index < qualityList.size()) {
            qualityAdapter.setSelectedIndex(index);
            recyclerQuality.smoothScrollToPosition(index);
        }
    }

    private void applyServers(List<String> items) {
        serverList.clear();
        // Unlike qualities, servers get no fallback entry, so an empty input leaves the server
        // list empty.
        if (items != null && !items.isEmpty()) serverList.addAll(items);
        if (serverAdapter != null) serverAdapter.notifyDataSetChanged();
    }

    private void applyServerIndex(Integer index) {
        if (index == null || serverAdapter == null) return;
        if (index >= 0 && index < serverList.size()) {
            serverAdapter.setSelectedIndex(index);
            recyclerServer.smoothScrollToPosition(index);
        }
    }

    private void setupLists() {

        // Quality list
        recyclerQuality.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
            // Returning the focused view on DOWN from the last row keeps focus inside the list;
            // null lets the default focus search go on.
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_DOWN && getPosition(focused) == getItemCount() - 1) {
                    return focused;
                }
                return null;
            }
        });

        qualityAdapter = new OptionAdapter(qualityList, 0, this::selectQuality);
        recyclerQuality.setAdapter(qualityAdapter);

        // Server list
        recyclerServer.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_DOWN && getPosition(focused) == getItemCount() - 1) {
                    return focused;
                } else if (direction == View.FOCUS_LEFT) {
                    dismissFragment();
                    return focused;
                }
                return null;
            }
        });

        serverAdapter = new OptionAdapter(serverList, 0, this::selectServer);
        recyclerServer.setAdapter(serverAdapter);
    }

    /**
     * Sends the chosen index and its label to the activity, then closes the panel.
     */
    private void selectQuality(int i) {
        viewModel.setSelectedQualityIndex(i);
        if (getActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) getActivity()).onQualitySelected(i, qualityList.get(i));
        }
        dismissFragment();
    }

    /**
     * The index is stored first. The panel is closed and the server switched only when the host is
     * a ReeznPlayer with a helper; otherwise it stays open.
     */
    private void selectServer(int i) {
        viewModel.setSelectedServerIndex(i);
        if (getActivity() instanceof ReeznPlayer) {
            PlayerServerHelper helper = ((ReeznPlayer) getActivity()).getServerHelper();
            if (helper != null) {
                dismissFragment();
                helper.switchServer(serverList.get(i));
            }
        }
    }

    /**
     * Pops this fragment from its parent fragment manager.
     * <p>
     * Does nothing if the fragment is no longer added.
     */
    public void dismissFragment() {
        // popBackStack removes the top entry of the parent's back stack, so this works only when
        // the panel was added there with addToBackStack.
        if (isAdded() && getParentFragmentManager() != null) {
            getParentFragmentManager().popBackStack();
        }
    }

    private void closeSheet(View v) {
        dismissFragment();
    }

    // No-op click handler
    public static void consumeClick(View v) {
    }

    /**
     * Single-choice list adapter: the selected row shows the check icon and bold text. Rows are
     * drawn in three ways: focused rows black, the selected row white, all other rows grey.
     */
    public static class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        /**
         * Functional interface for handling single-selection events in an option list.
         */
        public interface OnOptionClickListener {
            /**
             * Called with the index of the option that was clicked.
             *
             * @param position The zero-based index of the selected item.
             */
            void onOptionClick(int position);
        }

        /**
         * Kept by reference, so the owner must notify the adapter after changing the list.
         */
        private final List<String> items;
        /**
         * Row to mark as chosen; it is not checked against the list size here, so callers check
         * the range.
         */
        private int selectedIndex;
        private final OnOptionClickListener listener;

        public OptionAdapter(List<String> items, int selectedIndex, OnOptionClickListener listener) {
            this.items = items;
            this.selectedIndex = selectedIndex;
            this.listener = listener;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_row, parent, false);
            return new OptionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            String item = items.get(position);
            holder.textName.setText(item);

            boolean isSelected = (position == selectedIndex);

            if (isSelected) {
                holder.imgCheck.setVisibility(View.VISIBLE);
                holder.textName.setTypeface(null, Typeface.BOLD);
            } else {
                holder.imgCheck.setVisibility(View.INVISIBLE);
                holder.textName.setTypeface(null, Typeface.NORMAL);
            }

            // Every row is made focusable with the focus background so remote or D-pad navigation
            // can reach it.
            holder.itemView.setBackgroundResource(R.drawable.tv_focus_background);
            holder.itemView.setFocusable(true);

            // Colors are set at bind time as well as in the focus listener, because a rebound row
            // may already have focus.
            if (holder.itemView.hasFocus()) {
                holder.textName.setTextColor(Color.BLACK);
                holder.imgCheck.setColorFilter(Color.BLACK);
            } else {
                holder.textName.setTextColor(isSelected ? Color.WHITE : Color.parseColor("#AAAAAA"));
                holder.imgCheck.clearColorFilter();
            }

            // The listener keeps the isSelected value from this bind; setSelectedIndex rebinds
            // both changed rows, which installs a listener with the new value.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> applyRowFocus(holder, isSelected, v, hasFocus));

            holder.itemView.setOnClickListener(v -> handleRowClick(holder, v));
        }

        static void applyRowFocus(OptionViewHolder holder, boolean isSelected, View v, boolean hasFocus) {
            if (hasFocus) {
                holder.textName.setTextColor(Color.BLACK);
                holder.imgCheck.setColorFilter(Color.BLACK);
            } else {
                holder.textName.setTextColor(isSelected ? Color.WHITE : Color.parseColor("#AAAAAA"));
                holder.imgCheck.clearColorFilter();
            }
        }

        void handleRowClick(OptionViewHolder holder, View v) {
            // The position is read at click time rather than captured at bind time, and a click is
            // ignored when the holder is no longer bound to a position.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            listener.onOptionClick(position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }

        /**
         * Rebinds only the old and new rows: moving from 0 to 2 refreshes rows 0 and 2, and
         * choosing the current index does nothing.
         */
        public void setSelectedIndex(int index) {
            if (selectedIndex == index) return;
            int old = selectedIndex;
            selectedIndex = index;
            notifyItemChanged(old);
            notifyItemChanged(selectedIndex);
        }

        /**
         * Holds the check icon and label views looked up once from item_track_row.
         */
        public static class OptionViewHolder extends RecyclerView.ViewHolder {
            ImageView imgCheck;
            TextView textName;

            public OptionViewHolder(View itemView) {
                super(itemView);
                imgCheck = itemView.findViewById(R.id.img_check);
                textName = itemView.findViewById(R.id.text_track_name);
            }
        }
    }
}
