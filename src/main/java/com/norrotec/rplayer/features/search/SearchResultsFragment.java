/*
 * Shows one tab of search results, movies or TV shows, chosen by the media type given to
 * newInstance. onCreateView builds the grid and adapter. onViewCreated then binds to the
 * activity-scoped SearchViewModel and observes the list for its media type. Scrolling to the end
 * asks the view model for the next page, whose items arrive through the same observer.
 */
package com.norrotec.rplayer.features.search;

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

import java.util.ArrayList;

public class SearchResultsFragment extends Fragment {

    private static final String ARG_MEDIA_TYPE = "media_type";
    private String mediaType;
    private SearchResultAdapter adapter;
    private SearchViewModel viewModel;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    /**
     * The override stored in the user_data preferences wins: "tv" forces the TV layout and "phone"
     * forces the phone layout. Any other value, including the default "auto", falls back to
     * checking whether the UI mode type is television.
     */
    private boolean isTvDevice(Context context) {
        String override = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("device_type_override", "auto");
        if ("tv".equals(override)) {
            return true;
        }
        if ("phone".equals(override)) {
            return false;
        }
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Stores the media type in the arguments bundle so that onCreate can read it back, including
     * after the fragment is re-created.
     */
    public static SearchResultsFragment newInstance(String mediaType) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEDIA_TYPE, mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mediaType = getArguments().getString(ARG_MEDIA_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_results);
        setupRecyclerView();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is taken from the activity, not the fragment, so the search started
        // elsewhere and the results shown here live in one shared instance.
        viewModel = new ViewModelProvider(requireActivity()).get(SearchViewModel.class);

        if ("movie".equals(mediaType)) {
            viewModel.getMovieResults().observe(getViewLifecycleOwner(), movies -> {
                if (movies != null) {
                    // A fresh copy is passed so the adapter never holds the view model's own list;
                    // a null value is ignored and leaves the grid as it was.
                    adapter.submitList(new ArrayList<>(movies));
                }
            });
        } else if ("tv".equals(mediaType)) {
            viewModel.getTvResults().observe(getViewLifecycleOwner(), tvShows -> {
                if (tvShows != null) {
                    adapter.submitList(new ArrayList<>(tvShows));
                }
            });
        }
    }

    private void setupRecyclerView() {
        adapter = new SearchResultAdapter(this.mediaType);
        int spanCount = isTvDevice(requireContext()) ? 6 : 3;
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls that bring the last row into view ask for the next page.
                if (dy > 0 && gridLayoutManager.findLastVisibleItemPosition() >= gridLayoutManager.getItemCount() - 1) {
                    // A null callback is passed because scroll-triggered pages have no pending
                    // search count to decrement; the view model itself ignores the call while a
                    // page is loading or once all pages are fetched.
                    if ("movie".equals(mediaType)) {
                        viewModel.loadMoreMovies(null);
                    } else if ("tv".equals(mediaType)) {
                        viewModel.loadMoreTvShows(null);
                    }
                }
            }
        });
    }
}
