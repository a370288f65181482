/*
 * Shows one actor's page: the header, and a two-tab pager of their movie and TV credits. onCreate
 * wires the views, listeners, pager and tabs, then observers, and only then asks ActorViewModel to
 * load the actor named by the "id" intent extra. The view model pushes UI state, the actor and
 * sorted credit lists through LiveData. The activity uses these to toggle the loader and content,
 * fill the header, and hand each list to CreditsViewPagerAdapter. The sort icon opens a bottom
 * sheet seeded with the current order, and the choice comes back through onSortSelected so the
 * view model can republish re-sorted lists.
 */
package com.norrotec.rplayer.features.actor;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.SortBottomSheetFragment;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SortOrder;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;

/**
 * The bottom sheet reports the chosen order back through onSortSelected, which this activity
 * implements.
 */
public class ActorPageActivity extends AppCompatActivity implements SortBottomSheetFragment.OnSortOptionSelectedListener {

    private ActorViewModel viewModel;
    private View containerContent;
    private ProgressBar lottieLoading;
    private ShapeableImageView imageviewActorProfile;
    private TextView textviewActorName;
    private TextView textviewActorSubtitle;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ImageView iconSort;
    private CreditsViewPagerAdapter viewPagerAdapter;
    /**
     * Stays null until an actor with a profile path arrives; showFullProfileImage does nothing
     * while it is null.
     */
    private String actorProfilePath = null;
    /**
     * The profile path is appended directly, so a path such as "/abc.jpg" yields IMAGE_URL +
     * "h632/abc.jpg"; the header and the full-screen dialog both use this base.
     */
    private final String imgUrl = com.norrotec.rplayer.BuildConfig.IMAGE_URL + "h632";
    /**
     * Indexed by pager position: 0 is movies, 1 is TV shows, matching CreditsViewPagerAdapter's
     * page order.
     */
    private String[] tabTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actor_page);
        // The provider is scoped to this activity, so a recreated activity gets the same instance,
        // and loadActorDetails then skips the fetch because the actor is already stored.
        viewModel = new ViewModelProvider(this).get(ActorViewModel.class);
        // Must be filled before setupViewPagerAndTabs, since both the mediator callback and the
        // custom tab views read it.
        tabTitles = new String[]{getString(R.string.movies), getString(R.string.tv_shows)};
        initializeViews();
        setupClickListeners();
        // Runs before setupObservers so that viewPagerAdapter exists by the time the list
        // observers call into it.
        setupViewPagerAndTabs();
        setupObservers();
        viewModel.loadActorDetails(getIntent().getStringExtra("id"));
    }

    private void initializeViews() {
        containerContent = findViewById(R.id.container_content);
        lottieLoading = findViewById(R.id.lottie_loading);
        imageviewActorProfile = findViewById(R.id.imageview_actor_profile);
        textviewActorName = findViewById(R.id.textview_actor_name);
        textviewActorSubtitle = findViewById(R.id.textview_actor_subtitle);
        tabLayout = findViewById(R.id.tablayout_credits);
        viewPager = findViewById(R.id.viewpager_credits);
        iconSort = findViewById(R.id.icon_sort);
    }

    private void setupClickListeners() {
        findViewById(R.id.icon_back).setOnClickListener(this::handleBackClick);
        iconSort.setOnClickListener(this::handleSortClick);
        imageviewActorProfile.setOnClickListener(this::handleProfileClick);
    }

    private void setupObservers() {
        viewModel.uiState.observe(this, this::applyUiState);
        viewModel.actor.observe(this, this::applyActor);
        viewModel.sortedMovieList.observe(this, this::applyMovieList);
        viewModel.sortedTvList.observe(this, this::applyTvList);
    }

    private void setupViewPagerAndTabs() {
        viewPagerAdapter = new CreditsViewPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);
        // attach() creates one tab per adapter page (two here) and calls applyTabTitle for each;
        // it has to come before setupTabStyles, which walks the tabs that now exist.
        new TabLayoutMediator(tabLayout, viewPager, this::applyTabTitle).attach();
        setupTabStyles();
    }

    private void setupTabStyles() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Tabs that already carry a custom view are skipped, so a tab's layout is inflated
            // only once.
            if (tab != null && tab.getCustomView() == null) {
                tab.setCustomView(R.layout.custom_tab);
                TextView tabTitle = tab.getCustomView().findViewById(R.id.tab_title);
                tabTitle.setText(tabTitles[i]);
                // The single-argument setTextSize takes the value in scaled pixels (sp).
                tabTitle.setTextSize(16);
            }
        }

        // The custom title view replaces the default tab label, so the bold/normal switch has to
        // be applied to it by hand on each selection change.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab != null && tab.getCustomView() != null){
                    TextView tabTitle = tab.getCustomView().findViewById(R.id.tab_title);
                    tabTitle.setTypeface(null, Typeface.BOLD);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null && tab.getCustomView() != null){
                    TextView tabTitle = tab.getCustomView().findViewById(R.id.tab_title);
                    tabTitle.setTypeface(null, Typeface.NORMAL);
                }
            }
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // The listener only reacts to later changes, so the tab already selected at setup is
        // bolded here.
        TabLayout.Tab currentTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        if (currentTab != null && currentTab.getCustomView() != null){
            TextView tabTitle = currentTab.getCustomView().findViewById(R.id.tab_title);
            tabTitle.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public void onSortSelected(SortOrder sortOrder) {
        // The view model ignores an order equal to the current one, so picking the same option
        // causes no re-sort.
        viewModel.setSortOrder(sortOrder);
    }

    private void applyActor(Actor actor) {
        if (actor != null) {
            textviewActorName.setText(actor.getName());
            actorProfilePath = actor.getProfilePath();

            // Xử lý hiển thị place_of_birth
            if (actor.getPlaceOfBirth() != null && !actor.getPlaceOfBirth().isEmpty()) {
                textviewActorSubtitle.setText(actor.getPlaceOfBirth());
                textviewActorSubtitle.setVisibility(View.VISIBLE);
            } else {
                // A null or empty place of birth removes the subtitle from the layout instead of
                // leaving a blank line.
                textviewActorSubtitle.setVisibility(View.GONE);
            }
            // Glide để tải ảnh đại diện
            if (actorProfilePath != null) {
                Glide.with(this).load(this.imgUrl + actorProfilePath)
                        .into(imageviewActorProfile);
            }
        }
    }

    private void applyMovieList(List<Movie> movies) {
        if (movies != null) {
            // A null list is ignored, so the adapter keeps the list it already has.
            viewPagerAdapter.setMovieList(movies);
        }
    }

    private void applyTvList(List<TvShow> tvShows) {
        if (tvShows != null) {
            viewPagerAdapter.setTvList(tvShows);
        }
    }

    private void applyUiState(ActorViewModel.UiState state) {
        // Switching on a null enum throws NullPointerException, so an unset state returns early.
        if (state == null) return;
        switch (state) {
            case LOADING:
                lottieLoading.setVisibility(View.VISIBLE);
                containerContent.setVisibility(View.GONE);
                break;
            case SUCCESS:
                lottieLoading.setVisibility(View.GONE);
                containerContent.setVisibility(View.VISIBLE);
                break;
            // On ERROR both the loader and the content are hidden, and this method shows no
            // message.
            case ERROR:
                lottieLoading.setVisibility(View.GONE);
                containerContent.setVisibility(View.GONE);
                break;
        }
    }

    private void applyTabTitle(TabLayout.Tab tab, int position) {
        // position is 0 or 1, because the pager adapter always reports two pages.
        tab.setText(tabTitles[position]);
    }

    private void handleBackClick(View view) {
        finish();
    }


    private void handleProfileClick(View view) {
        showFullProfileImage();
    }

    private void handleSortClick(View view) {
        showSortOptions();
    }

    private void showFullProfileImage() {
        if (actorProfilePath == null) return;
        // A full-screen, title-less theme; tapping the image dismisses the dialog.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.item_fullscreen_image);
        ImageView fullImage = dialog.findViewById(R.id.fullscreen_image_view);
        Glide.with(this).load(imgUrl + actorProfilePath).into(fullImage);
        fullImage.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showSortOptions() {
        // The current order is passed in so the sheet can show it as selected; the tag string
        // names the fragment in the fragment manager.
        SortBottomSheetFragment.newInstance(viewModel.getCurrentSortOrder())
                .show(getSupportFragmentManager(), "SortBottomSheetFragment");
    }
}
