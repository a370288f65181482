/*
 * Shows channel search results in a grid. onCreateView builds the grid around an empty
 * LiveTvAdapter. onViewCreated then subscribes to the activity-scoped SearchViewModel and passes
 * each emitted channel list to that adapter. The grid has six columns on a TV device and three
 * elsewhere. A stored preference can force either layout before the system UI mode and the
 * leanback feature are checked. The adapter exists before the observer can fire, because
 * onCreateView runs before onViewCreated.
 */
package com.norrotec.rplayer.features.channels;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.features.search.SearchViewModel;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.models.Channel;

import java.util.List;

public class ChannelResultsFragment extends Fragment {

    private RecyclerView recyclerView;
    private LiveTvAdapter adapter;
    private SearchViewModel viewModel;

    public static ChannelResultsFragment newInstance() {
        return new ChannelResultsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_results);
        setupRecyclerView();  // Initialize adapter & layout manager here

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoping the ViewModel to the activity means every fragment of that activity asking for
        // SearchViewModel gets the same instance.
        viewModel = new ViewModelProvider(requireActivity()).get(SearchViewModel.class);

        // getViewLifecycleOwner ends delivery when this view is destroyed, so results never reach
        // a recyclerView from an earlier view.
        viewModel.getTvChannelResults().observe(getViewLifecycleOwner(), channels -> applyChannelResults((List<Channel>) channels));
    }

    private void setupRecyclerView() {
        // Determine Span Count based on Device Type
        Context context = requireContext();
        boolean isTv = isTvDevice(context);
        // Example: override "tv" gives 6 columns, while a phone with override "auto", no
        // television UI mode and no leanback gives 3.
        int spanCount = isTv ? 6 : 3;

        // Load the app config (the result is not used here)
        var appConfigManager = com.norrotec.rplayer.features.appconfig.AppConfigManager.getInstance(requireContext());
        var appConfig = appConfigManager.getAppConfig();

        // The same API base plus "channels/" prefix is passed again by applyChannelResults on each
        // update.
        String logoBaseUrl = DomainHelper.getApiBaseUrlNative() + "channels/";
        String watermarkUrl = null;
        String appName = null;
        
        // Initialize Adapter with all 9 required arguments
        adapter = new LiveTvAdapter(
            getContext(),
            new java.util.ArrayList<Channel>(),
            logoBaseUrl,
            watermarkUrl,
            null,
            false,
            "CATEGORY",
            appName,
            null
        );

        // Use the correct Span Count here
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        recyclerView.setAdapter(adapter);
    }

    /**
     * A "device_type_override" value of "tv" or "phone" in the "user_data" preferences wins. Any
     * other value, including the default "auto", falls through to detection: television UI mode or
     * the leanback system feature.
     */
    private boolean isTvDevice(Context context) {
        String override = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("device_type_override", "auto");
        if ("tv".equals(override)) return true;
        if ("phone".equals(override)) return false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature("android.software.leanback");
    }

    private void applyChannelResults(List<Channel> channels) {
        // A null list is ignored, and results arriving before the adapter exists are dropped
        // rather than kept.
        if (channels == null || adapter == null) return;
        
        String baseApiDomain = com.norrotec.rplayer.helpers.DomainHelper.getApiBaseUrlNative() + "channels/";
        // Replaces the adapter's contents with the new list, using the same base URL prefix and
        // "CATEGORY" value as the constructor call.
        adapter.updateChannelsList(channels, baseApiDomain, null, "CATEGORY", null);
    }
}
