/*
 * Shows a three-column grid of titles similar to the item being played, using the details loaded
 * into the activity-scoped VodInfoViewModel. The item type comes from the activity's ItemType
 * intent extra and defaults to movie. The adapter starts empty and is filled when movie or TV show
 * details arrive.
 */
package com.norrotec.rplayer.features.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.features.similar.SimilarAdapter;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;

public class PlayerSimilarFragment extends Fragment {

    private VodInfoViewModel viewModel;
    private RecyclerView recyclerViewSimilar;
    private SimilarAdapter similarAdapter;

    private String currentItemType = "movie";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_similar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing ItemType extra keeps the default of movie for the adapter's starting type.
        if (requireActivity().getIntent() != null) {
            String type = requireActivity().getIntent().getStringExtra("ItemType");
            if (type != null) {
                currentItemType = type;
            }
        }

        recyclerViewSimilar = view.findViewById(R.id.recycler_view_similar);

        recyclerViewSimilar.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        // Fixed size tells RecyclerView that content changes do not resize the list, and 20 cached
        // views keep recently scrolled rows ready to show again.
        recyclerViewSimilar.setHasFixedSize(true);
        recyclerViewSimilar.setItemViewCacheSize(20);

        similarAdapter = new SimilarAdapter(requireActivity(), new ArrayList<>(), currentItemType);
        recyclerViewSimilar.setAdapter(similarAdapter);

        // Taken from the activity so it observes the details the activity loads instead of a
        // separate empty instance.
        viewModel = new ViewModelProvider(requireActivity()).get(VodInfoViewModel.class);
        setupObservers();

    }

    private void setupObservers() {
        viewModel.movieDetails.observe(getViewLifecycleOwner(), this::applyMovie);
        viewModel.tvShowDetails.observe(getViewLifecycleOwner(), this::applyTvShow);

    }

    /**
     * Details with no similar results are ignored, so the grid keeps its last data instead of
     * being cleared.
     */
    private void applyMovie(Movie details) {
        if (details != null && details.getSimilar() != null && details.getSimilar().results != null) {
            similarAdapter.updateData(details.getSimilar().results, "movie");
        }
    }

    private void applyTvShow(TvShow details) {
        if (details != null && details.getSimilar() != null && details.getSimilar().results != null) {
            // Passes "tv" as the type so the adapter treats these results as TV shows.
            similarAdapter.updateData(details.getSimilar().results, "tv");
        }
    }
}
