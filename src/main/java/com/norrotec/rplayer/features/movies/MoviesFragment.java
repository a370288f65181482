/*
 * Shows the movies screen: a top image slider, a genre chip row and eight horizontal content rows,
 * all filled from MoviesViewModel LiveData that onCreateView observes. handleUiState switches
 * between shimmer placeholders, the scrolling content and the retry layout, while content and
 * slider lists are pushed into the row adapters and the slider. The slider advances on a
 * main-thread Handler that posts an IndexedRunnable after a four-second delay; it stops while the
 * user drags or the fragment is paused, and never runs on TV devices. Banner ads start with
 * IronSource.init, after which BannerInitListener posts back to executeIronSourceBannerLoad on the
 * UI thread. Premium users have the banner container hidden.
 */
package com.norrotec.rplayer.features.movies;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.features.home.HomeRecyclerAdapter;
import com.norrotec.rplayer.features.home.SliderAdapter;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.SliderItem;

import java.util.ArrayList;
import java.util.List;

import androidx.core.widget.NestedScrollView.OnScrollChangeListener;
import androidx.recyclerview.widget.RecyclerView.RecycledViewPool;
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback;

/**
 * Fragment for displaying movies organized by genre rows.
 */
public class MoviesFragment extends Fragment {

    /**
     * Delay before each automatic slider step. Every startAutoSlider call restarts the full 4000
     * ms wait from that moment.
     */
    private static final long SLIDER_DELAY_MS = 4000;

    // UI Components
    private NestedScrollView nested_scroll_view_movies;
    private ShimmerFrameLayout shimmer_content_container, shimmer_viewpager_container;
    /**
     * Retry layout shown in the ERROR state. It also contains retryButton and receives the same
     * top padding as the content.
     */
    private View noConnectionLayout;
    private Button retryButton;
    // Slider
    private FrameLayout sliderContainer;
    private ViewPager2 viewpager_slider;
    /**
     * Final and refilled in place by handleSliderItems. It is the list handed to SliderAdapter in
     * setupTopSlider, and onResume uses its emptiness to decide whether to restart auto-sliding.
     */
    private final List<SliderItem> sliderItems = new ArrayList<>();

    // Content Rows
    private ContentRow nowPlayingRow, upcomingRow, topRatedRow, actionRow, comedyRow, horrorRow, romanceRow, sciFiRow;
    private RecyclerView genres_rec;
    private GenreAdapter genreAdapter;

    // Slider Management
    private SliderAdapter sliderAdapter;
    /**
     * Bound to the main looper so slider steps run on the UI thread, where ViewPager2 may be
     * touched.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once in setupTopSlider. On TV devices that method returns first, and startAutoSlider
     * also returns before posting.
     */
    private Runnable sliderRunnable;

    /**
     * Together with isIronSourceLoaded, this blocks a second SDK init while one is pending or
     * done. onDestroyView resets both flags.
     */
    private boolean isIronSourceLoading = false;

    // Ads
    private WebView adsterra_banner_1;
    private LinearLayout bannerContainer;
    private FrameLayout ironsource_banner_1;
    /**
     * Current banner view. executeIronSourceBannerLoad replaces it, and onDestroyView destroys it.
     */
    private IronSourceBannerLayout isBanner1;
    private boolean isIronSourceLoaded = false;

    /**
     * Set from PremiumManager LiveData. It stays false until the first value arrives.
     */
    private boolean isUserPremium = false;

    // Shared resources
    private RecycledViewPool sharedPool;

    /**
     * Obtained from a ViewModelProvider scoped to this fragment, so it outlives view recreation.
     * The ViewModel starts its first load in its own constructor.
     */
    private MoviesViewModel viewModel;

    /**
     * Binds all views and rows before any observer is registered, because the handlers dereference
     * those fields. Observers use getViewLifecycleOwner, so updates stop with the view, and a
     * recreated view is sent the ViewModel's latest values again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(MoviesViewModel.class);

        initializeViews(view);
        initializeContentRows(view);

        // Both the padding and the scroll listener take effect only when the parent fragment is a
        // FragmentHome.
        setupParentPadding(view);
        setupScrollListener();
        setupTopSlider();
        initializeClickListeners();

        setupObservers();

        PremiumManager.getInstance().getPremiumStatus().observe(
                getViewLifecycleOwner(),
                isPremium -> onPremiumStatus(this, isPremium)
        );

        return view;
    }

    private void setupObservers() {
        // Each observer goes through a static bridge such as onUiState, which forwards the value
        // unchanged to the matching private handler.
        viewModel.uiState.observe(getViewLifecycleOwner(), state -> onUiState(this, state));
        viewModel.genres.observe(getViewLifecycleOwner(), genres -> onGenres(this, genres));
        viewModel.moviesContent.observe(getViewLifecycleOwner(), content -> onMoviesContent(this, content));
        viewModel.sliderItems.observe(getViewLifecycleOwner(), items -> onSliderItems(this, items));
    }

    private void initializeClickListeners() {
        if (retryButton != null) {
            // Retry re-requests all rows. loadMoviesContent ignores the call while the state is
            // already LOADING, so repeated taps start only one fetch.
            retryButton.setOnClickListener(v -> {
                viewModel.loadMoviesContent();
            });
        }
    }

    /**
     * One titled horizontal row: a RecyclerView bound to a HomeRecyclerAdapter that starts empty
     * and is filled later by handleMoviesContent. The ids passed in must exist in parentView,
     * since the found views are used directly.
     */
    public class ContentRow {
        final HomeRecyclerAdapter adapter;

        public ContentRow(View parentView, int recyclerId, int titleId, int moreId, String contentType, String endpoint, RecycledViewPool sharedPool) {
            RecyclerView recyclerView = parentView.findViewById(recyclerId);
            TextView titleView = parentView.findViewById(titleId);
            ImageView moreButton = parentView.findViewById(moreId);

            ArrayList<Object> mutableList = new ArrayList<>();
            this.adapter = new HomeRecyclerAdapter(getContext(), mutableList);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            // Asks the layout manager to prefetch four items when this nested horizontal row is
            // about to come into view.
            layoutManager.setInitialPrefetchItemCount(4);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(false);
            // Vertical scrolling stays with the enclosing NestedScrollView instead of being split
            // with each row.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setRecycledViewPool(sharedPool);
            recyclerView.setAdapter(this.adapter);

            // The title is read from the TextView at click time, so the label shown in the layout
            // becomes the AllContentActivity title. The row's endpoint is expanded by
            // Constants.buildUrl.
            moreButton.setOnClickListener(v -> {
                String title = titleView.getText().toString();
                String fullUrl = Constants.buildUrl(endpoint);
                openAllContent(contentType, title, fullUrl);
            });
        }
    }

    /**
     * Creates eight rows, each matched to one MoviesContent field in handleMoviesContent. Adding a
     * row means adding it in both places. The last five rows take their endpoints from
     * Constants.endpointByGenre.
     */
    private void initializeContentRows(View view) {
        nowPlayingRow = new ContentRow(view, R.id.now_playing_rec, R.id.txt_now_playing, R.id.img_more_now_playing, "movie", Constants.ENDPOINT_NOW_PLAYING, sharedPool);

        upcomingRow = new ContentRow(view, R.id.upcoming_rec, R.id.txt_upcoming, R.id.img_more_upcoming, "movie", Constants.ENDPOINT_UPCOMING, sharedPool);

        topRatedRow = new ContentRow(view, R.id.top_rated_rec, R.id.txt_top_rated, R.id.img_more_top_rated, "movie", Constants.ENDPOINT_TOP_RATED, sharedPool);

        actionRow = new ContentRow(view, R.id.action_rec, R.id.txt_action, R.id.img_more_action, "movie", Constants.endpointByGenre("28"), sharedPool);

        comedyRow = new ContentRow(view, R.id.comedy_rec, R.id.txt_comedy, R.id.img_more_comedy, "movie", Constants.endpointByGenre("35"), sharedPool);

        horrorRow = new ContentRow(view, R.id.horror_rec, R.id.txt_horror, R.id.img_more_horror, "movie", Constants.endpointByGenre("27"), sharedPool);

        romanceRow = new ContentRow(view, R.id.romance_rec, R.id.txt_romance, R.id.img_more_romance, "movie", Constants.endpointByGenre("10749"), sharedPool);
        sciFiRow = new ContentRow(view, R.id.scifi_rec, R.id.txt_scifi, R.id.img_more_scifi, "movie", Constants.endpointByGenre("878"), sharedPool);
    }

    private void initializeViews(View view) {
        nested_scroll_view_movies = view.findViewById(R.id.nested_scroll_view_movies);

        shimmer_content_container = view.findViewById(R.id.shimmer_content_container);

        noConnectionLayout = view.findViewById(R.id.linear7);
        // The retry button lives inside the no-connection layout, so it is looked up there, and
        // noConnectionLayout must be found first.
        retryButton = noConnectionLayout.findViewById(R.id.btnRetry);

        sliderContainer = view.findViewById(R.id.slider_container);
        viewpager_slider = view.findViewById(R.id.viewpager_slider);
        shimmer_viewpager_container = view.findViewById(R.id.shimmer_viewpager_container);

        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);
        bannerContainer = view.findViewById(R.id.banner_container);
        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);

        // Initialize Genres RecyclerView
        genres_rec = view.findViewById(R.id.genres_rec);
        // Starts empty; handleGenres fills it from the ViewModel's genre list.
        genreAdapter = new GenreAdapter();
        LinearLayoutManager genresLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        genres_rec.setLayoutManager(genresLayoutManager);
        genres_rec.setHasFixedSize(false);
        genres_rec.setNestedScrollingEnabled(false);
        genres_rec.setAdapter(genreAdapter);

    }

    /**
     * Treats the device as a TV if it declares the leanback feature, reports no touchscreen, or
     * runs in television UI mode. It is re-evaluated on every slider setup, update, start and
     * resume.
     */
    private boolean isTvDevice() {

        if (requireContext().getPackageManager().hasSystemFeature("android.software.leanback")) {
            return true;
        }

        Configuration configuration = getResources().getConfiguration();
        boolean isNotTouchScreen = configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
        // The mask keeps only the UI mode type bits and drops bits such as night mode, so a
        // television in night mode still matches.
        boolean hasNoTouchNavigation = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;

        if (isNotTouchScreen || hasNoTouchNavigation) {
            return true;
        }

        return false;

    }

    /**
     * Resets both ad flags so a recreated view can initialize and load a banner again, and
     * destroys the banner whose container is being torn down.
     */
    @Override
    public void onDestroyView() {
        isIronSourceLoaded = false;
        isIronSourceLoading = false;
        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
        }
        super.onDestroyView();
    }

    /**
     * Adapter for the genre chips. Clicking a chip opens AllContentActivity with a discover query
     * for that genre, sorted by popularity.
     */
    public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {
        private final List<Genre> genresList = new ArrayList<>();

        private GenreAdapter() {
        }

        @NonNull
        @Override
        public GenreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genre, parent, false);
            return new GenreViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GenreAdapter.GenreViewHolder holder, int position) {
            Genre genre = genresList.get(position);

            holder.name.setText(genre.getName());

            holder.itemView.setOnClickListener(v -> {
                // For genre id 35 this builds
                // "discover/movie?with_genres=35&sort_by=popularity.desc", which
                // Constants.buildUrl then expands.
                String genreEndpoint = "discover/movie?with_genres=" + genre.getId() + "&sort_by=popularity.desc";
                String fullUrl = Constants.buildUrl(genreEndpoint);
                openAllContent("movie", genre.getName(), fullUrl);
            });
        }

        @Override
        public int getItemCount() {
            return genresList.size();
        }

        /**
         * Replaces the whole list, and null leaves it empty. notifyDataSetChanged rebinds every
         * item because no per-item diff is computed.
         */
        public void updateData(List<Genre> newGenres) {
            this.genresList.clear();
            if (newGenres != null) {
                this.genresList.addAll(newGenres);
            }
            notifyDataSetChanged();
        }

        public class GenreViewHolder extends RecyclerView.ViewHolder {
            ImageView backgroundImage;
            TextView name;

            public GenreViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.txt_genre_name);
            }
        }
    }

    /**
     * view.post defers the read until the view is attached and the current layout pass has run,
     * giving the parent's app bar a chance to be measured first.
     */
    private void setupParentPadding(View view) {
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome parentFragment = (FragmentHome) getParentFragment();
            view.post(() -> handleParentPadding(parentFragment));
        }
    }

    /**
     * Static bridges used by the observer lambdas and by IndexedRunnable to reach private
     * handlers. Each one forwards its argument unchanged.
     */
    public static void onPremiumStatus(MoviesFragment fragment, Boolean isPremium) {
        fragment.handlePremiumStatus(isPremium);
    }

    public static void onUiState(MoviesFragment fragment, MoviesViewModel.UiState state) {
        fragment.handleUiState(state);
    }

    public static void onGenres(MoviesFragment fragment, List genres) {
        fragment.handleGenres(genres);
    }

    public static void onMoviesContent(MoviesFragment fragment, ContentRepository.MoviesContent content) {
        fragment.handleMoviesContent(content);
    }

    public static void onSliderItems(MoviesFragment fragment, List items) {
        fragment.handleSliderItems(items);
    }

    public static void onParentPadding(MoviesFragment fragment, FragmentHome parent) {
        fragment.handleParentPadding(parent);
    }

    public static void advanceSlider(MoviesFragment fragment) {
        fragment.advanceTopSlider();
    }

    public static void loadBannerAd(MoviesFragment fragment) {
        fragment.doLoadBannerAd();
    }

    /**
     * isPremium is unboxed, so the LiveData must publish true or false, never null. This method
     * only hides the container; a later false value does not show it again.
     */
    private void handlePremiumStatus(Boolean isPremium) {
        this.isUserPremium = isPremium;
        if (isUserPremium && bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void handleUiState(MoviesViewModel.UiState state) {
        // A null state is ignored. Each of the three states maps to exactly one visibility setup.
        if (state == null) return;

        switch (state) {
            case LOADING:
                setUiStateLoading();
                break;
            case SUCCESS:
                setUiStateLoaded();
                break;
            case ERROR:
                setUiStateError();
                break;
        }
    }

    private void handleGenres(List<Genre> genres) {
        genreAdapter.updateData(genres);
    }

    private void handleMoviesContent(ContentRepository.MoviesContent content) {
        // Null content is ignored, so the rows keep their previous items. Otherwise each row's
        // adapter receives its own list from the content object.
        if (content == null) return;

        nowPlayingRow.adapter.updateData(content.nowPlaying);
        upcomingRow.adapter.updateData(content.upcoming);
        topRatedRow.adapter.updateData(content.topRated);
        actionRow.adapter.updateData(content.action);
        comedyRow.adapter.updateData(content.comedy);
        horrorRow.adapter.updateData(content.horror);
        romanceRow.adapter.updateData(content.romance);
        sciFiRow.adapter.updateData(content.sciFi);
    }

    /**
     * On TV the slider container is hidden and the items are dropped. Otherwise a non-empty list
     * replaces sliderItems in place, the shimmer is swapped for the pager, and the auto-advance
     * timer restarts. An empty or null list hides both the shimmer and the pager.
     */
    private void handleSliderItems(List<SliderItem> items) {
        if (isTvDevice()) {
            if (sliderContainer != null)
                sliderContainer.setVisibility(View.GONE);
            return;
        }

        if (items != null && !items.isEmpty()) {
            sliderItems.clear();
            sliderItems.addAll(items);
            if (sliderAdapter != null) {
                sliderAdapter.notifyDataSetChanged();
            }
            shimmer_viewpager_container.stopShimmer();
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.VISIBLE);
            startAutoSlider();
        } else {
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.GONE);
        }
    }

    /**
     * Handles padding for parent FragmentHome to create space for AppBarLayout.
     */
    private void handleParentPadding(FragmentHome parent) {
        int paddingTop = parent.getMeasuredAppBarHeight();

        // Heights of zero or less are ignored, so an app bar that has not been measured leaves the
        // padding untouched.
        if (paddingTop > 0) {
            nested_scroll_view_movies.setPadding(0, paddingTop, 0, 0);
            // With clipping at the padding off, content scrolls up through the padded area instead
            // of being cut off at its edge.
            nested_scroll_view_movies.setClipToPadding(false);
            // The placeholder and error layouts get the same offset so they line up with the
            // content.
            shimmer_content_container.setPadding(0, paddingTop, 0, 0);
            noConnectionLayout.setPadding(0, paddingTop, 0, 0);
        }
    }

    /**
     * Reports vertical position and delta to FragmentHome; for example, scrolling from 200 to 150
     * reports (150, -50). Horizontal-only changes are skipped because scrollY stays equal.
     */
    private void setupScrollListener() {
        if (getParentFragment() instanceof FragmentHome) {

            FragmentHome parentFragment = (FragmentHome) getParentFragment();

            nested_scroll_view_movies.setOnScrollChangeListener((OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (scrollY != oldScrollY) {
                    int dy = scrollY - oldScrollY;
                    parentFragment.onHomeContentScrolled(scrollY, dy);
                }
            });
        }

    }

    private void setupTopSlider() {

        // On TV this returns early, leaving sliderAdapter and sliderRunnable null.
        if (isTvDevice()) {
            if (sliderContainer != null)
                sliderContainer.setVisibility(View.GONE);
            return;
        }

        sliderAdapter = new SliderAdapter(requireContext(), sliderItems);
        viewpager_slider.setAdapter(sliderAdapter);
        // Keeps three pages built on each side of the current one, so neighbouring slides are
        // ready before a swipe.
        viewpager_slider.setOffscreenPageLimit(3);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        float pageWidthDp = 12;
        float density = getResources().getDisplayMetrics().density;
        // At density 2.75, 12 dp gives 33 px of margin between pages; the cast truncates any
        // fraction.
        int marginPx = (int) (pageWidthDp * density);
        compositePageTransformer.addTransformer(new MarginPageTransformer(marginPx));
        viewpager_slider.setPageTransformer(compositePageTransformer);

        // Index 0 makes IndexedRunnable call advanceSlider on this fragment.
        sliderRunnable = new IndexedRunnable(this, 0);

        viewpager_slider.registerOnPageChangeCallback(new OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging cancels the pending step. Reaching idle, after a user swipe or an
                // automatic smooth scroll, schedules the next step, and that is what keeps
                // auto-sliding going, since the runnable does not repost itself.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoSlider();
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    startAutoSlider();
                }
            }
        });

        viewpager_slider.setFocusable(true);
    }

    /**
     * Removes any pending step before posting, so repeated calls leave at most one step queued.
     */
    private void startAutoSlider() {

        if (isTvDevice()) {
            return;
        }

        stopAutoSlider();
        sliderHandler.postDelayed(sliderRunnable, SLIDER_DELAY_MS);
    }

    private void stopAutoSlider() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Wraps from last to first: with 5 items and current item 4, (4+1)%5 gives 0. With 1 item the
     * target equals the current page, so no scroll or idle callback occurs and no further step is
     * scheduled.
     */
    private void advanceTopSlider() {
        SliderAdapter adapter = (SliderAdapter) viewpager_slider.getAdapter();
        if (adapter == null) return;
        int itemCount = adapter.getItemCount();
        if (itemCount > 0) {
            int nextItem = (viewpager_slider.getCurrentItem() + 1) % itemCount;
            viewpager_slider.setCurrentItem(nextItem, true);
        }
    }

    /**
     * Shows only the shimmer placeholder. Slider visibility is left to handleSliderItems.
     */
    private void setUiStateLoading() {
        shimmer_content_container.setVisibility(View.VISIBLE);
        shimmer_content_container.startShimmer();
        nested_scroll_view_movies.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    private void setUiStateLoaded() {

        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_movies.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike the loaded state, this also hides the slider pager and its shimmer, because the
     * failure path sets no slider items.
     */
    private void setUiStateError() {

        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_movies.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        viewpager_slider.setVisibility(View.GONE);
        shimmer_viewpager_container.setVisibility(View.GONE);
    }

    /**
     * Starts SDK initialization at most once per view: the loading flag is set before init, and
     * the loaded flag blocks later calls. BannerInitListener then posts
     * executeIronSourceBannerLoad to the UI thread.
     */
    private void loadIronSourceBanners() {
        if (getActivity() == null || isIronSourceLoading || isIronSourceLoaded) {
            return;
        }

        isIronSourceLoading = true;
        String appKey = "YOUR_IRONSOURCE_APP_KEY";
        IronSource.init(getActivity(), appKey, new BannerInitListener(this));
    }

    private void doLoadBannerAd() {
    }

    /**
     * Package-private so BannerInitListener can call it. Any previous banner is destroyed and
     * detached before a new one is created, so the container holds at most one banner. If the
     * banner or its container is missing, the loading flag is cleared so a later
     * loadIronSourceBanners call can try again.
     */
    final void executeIronSourceBannerLoad() {
        if (getActivity() == null) {
            return;
        }
        if (this.isBanner1 != null) {
            IronSource.destroyBanner(this.isBanner1);
            this.ironsource_banner_1.removeAllViews();
        }
        this.isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
        if (this.isBanner1 == null || this.ironsource_banner_1 == null) {
            this.isIronSourceLoading = false;
            return;
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        this.ironsource_banner_1.addView(this.isBanner1, 0, layoutParams);
        new LevelPlayBannerListener() {
            @Override
            public void onAdLoaded(AdInfo adInfo) {
            }

            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {
                String errorMessage = ironSourceError.getErrorMessage();
                int errorCode = ironSourceError.getErrorCode();
                isIronSourceLoading = false;
                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdScreenPresented(AdInfo adInfo) {
            }

            @Override
            public void onAdScreenDismissed(AdInfo adInfo) {
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
            }

            @Override
            public void onAdLeftApplication(AdInfo adInfo) {
            }
        };
    }

    /**
     * The endpoint argument is already a full URL from Constants.buildUrl. It is passed as
     * EXTRA_ENDPOINT along with the type and title.
     */
    private void openAllContent(String type, String title, String endpoint) {
        Intent intent = new Intent(getActivity(), AllContentActivity.class);
        intent.putExtra(Constants.EXTRA_TYPE, type);
        intent.putExtra(Constants.EXTRA_TITLE, title);
        intent.putExtra(Constants.EXTRA_ENDPOINT, endpoint);
        startActivity(intent);
    }

    /**
     * Forwards resume to the ad SDK. Auto-sliding restarts only when items are present and the
     * device is not a TV, so an empty pager never gets a scheduled step.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            IronSource.onResume(getActivity());
        }
        if (!isUserPremium) {
        }
        if (!sliderItems.isEmpty() && !isTvDevice()) {
            startAutoSlider();
        }
    }

    /**
     * The SDK is paused first, then the pending slider step is removed so no page change runs
     * while paused.
     */
    @Override
    public void onPause() {
        if (getActivity() != null) {
            IronSource.onPause(getActivity());
        }
        stopAutoSlider();
        super.onPause();
    }
}
