/*
 * Builds the TV-shows browse screen: thirteen horizontal content rows that share one view pool, a
 * row of network logos, and a top slider that pages on its own on devices that are not TVs.
 * LiveData from TvShowsViewModel drives the screen: the UI state switches between loading shimmer,
 * content and an error layout, while the other streams fill the row adapters, the network list and
 * the slider items. When the parent is FragmentHome, the content is padded below its app bar and
 * scroll deltas are passed up to it. The fragment also manages an IronSource banner, hides the
 * banner area for premium users, and pauses and resumes both the SDK and the slider with the
 * lifecycle.
 */
package com.norrotec.rplayer.features.tvshows;

import android.app.UiModeManager;
import android.content.Context;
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
import androidx.annotation.Nullable;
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
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.features.home.HomeRecyclerAdapter;
import com.norrotec.rplayer.features.home.SliderAdapter;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.SliderItem;

import java.util.ArrayList;
import java.util.List;

import androidx.core.widget.NestedScrollView.OnScrollChangeListener;
import androidx.recyclerview.widget.RecyclerView.RecycledViewPool;

public class TvShowsFragment extends Fragment {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it survives configuration
     * changes for as long as the fragment does.
     */
    private TvShowsViewModel viewModel;

    // Rows using HomeRecyclerAdapter
    private ContentRow actionAdventureRow, animationRow, comedyRow, crimeRow, dramaRow, sciFiFantasyRow;
    private ContentRow chineseRow, spanishRow, hindiRow, cartoonRow;
    private ContentRow airingTodayRow, onTheAirRow, topRatedRow;

    private NestedScrollView nested_scroll_view_tvshows;
    private View noConnectionLayout;
    private ShimmerFrameLayout shimmer_content_container;
    private Button retryButton;

    private RecyclerView networks_rec;
    private NetworkAdapter networkAdapter;
    private ViewPager2 viewpager_slider;
    private SliderAdapter sliderAdapter;
    private ShimmerFrameLayout shimmer_viewpager_container;
    /**
     * This list object is handed to SliderAdapter, so new items are copied into it in place and
     * the adapter is then notified.
     */
    private final List<SliderItem> sliderItems = new ArrayList<>();
    /**
     * Bound to the main looper so the delayed slider callback runs on the UI thread.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    private Runnable sliderRunnable;
    private static final long SLIDER_DELAY_MS = 4000;
    private FrameLayout sliderContainer;

    private RecycledViewPool sharedPool;
    private LinearLayout bannerContainer;
    private WebView adsterra_banner_1;
    private FrameLayout ironsource_banner_1;
    private IronSourceBannerLayout isBanner1;
    /**
     * These two flags stop loadIronSourceBanners from starting a second initialisation while one
     * is in progress or after a banner has loaded.
     */
    private boolean isIronSourceLoading = false;
    private boolean isIronSourceLoaded = false;
    private boolean isUserPremium = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvshows, container, false);

        viewModel = new ViewModelProvider(this).get(TvShowsViewModel.class);

        // 1. UI Refs
        initializeViews(view);

        // 2. ROWS
        initializeContentRows(view);

        // 3. Setup
        setupParentPadding(view);
        // Views and rows must exist before setupObservers, because LiveData can deliver a cached
        // value at once and the handlers dereference the row adapters and views.
        setupScrollListener();
        setupTopSlider();
        initializeClickListeners();
        setupObservers();
        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(), this::onPremiumStateChanged);

        return view;
    }

    private void initializeViews(View view) {
        nested_scroll_view_tvshows = view.findViewById(R.id.nested_scroll_view_tvshows);
        shimmer_content_container = view.findViewById(R.id.shimmer_content_container);

        noConnectionLayout = view.findViewById(R.id.linear7);
        // The retry button is looked up inside the no-connection layout rather than in the whole
        // fragment view.
        retryButton = noConnectionLayout.findViewById(R.id.btnRetry);

        sliderContainer = view.findViewById(R.id.slider_container);
        viewpager_slider = view.findViewById(R.id.viewpager_slider);
        shimmer_viewpager_container = view.findViewById(R.id.shimmer_viewpager_container);

        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);
        bannerContainer = view.findViewById(R.id.banner_container);
        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);

        networks_rec = view.findViewById(R.id.networks_rec);
        networkAdapter = new NetworkAdapter();
        LinearLayoutManager netLm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        networks_rec.setLayoutManager(netLm);
        networks_rec.setHasFixedSize(false);
        // Nested scrolling is off so swipes inside the horizontal list are not dispatched to the
        // outer NestedScrollView.
        networks_rec.setNestedScrollingEnabled(false);
        networks_rec.setAdapter(networkAdapter);
    }

    private void initializeContentRows(View view) {
        // One pool serves all thirteen rows, so item views scrolled out of one row can be reused
        // in another; every row uses HomeRecyclerAdapter.
        sharedPool = new RecycledViewPool();
        airingTodayRow = new ContentRow(view, R.id.airing_today_rec, R.id.txt_airing_today, R.id.img_more_airing_today, "tv", Constants.AIRING_TODAY_TV_ENDPOINT, sharedPool);
        onTheAirRow = new ContentRow(view, R.id.on_the_air_rec, R.id.txt_on_the_air, R.id.img_more_on_the_air, "tv", Constants.ON_THE_AIR_TV_ENDPOINT, sharedPool);
        topRatedRow = new ContentRow(view, R.id.top_rated_rec, R.id.txt_top_rated, R.id.img_more_top_rated, "tv", Constants.TOP_RATED_TV_ENDPOINT, sharedPool);
        actionAdventureRow = new ContentRow(view, R.id.action_adventure_rec, R.id.txt_action_adventure, R.id.img_more_action_adventure, "tv", Constants.ACTION_ADVENTURE_TV_ENDPOINT, sharedPool);
        animationRow = new ContentRow(view, R.id.animation_rec, R.id.txt_animation, R.id.img_more_animation, "tv", Constants.ANIMATION_TV_ENDPOINT, sharedPool);
        comedyRow = new ContentRow(view, R.id.comedy_rec, R.id.txt_comedy, R.id.img_more_comedy, "tv", Constants.COMEDY_TV_ENDPOINT, sharedPool);
        crimeRow = new ContentRow(view, R.id.crime_rec, R.id.txt_crime, R.id.img_more_crime, "tv", Constants.CRIME_TV_ENDPOINT, sharedPool);
        dramaRow = new ContentRow(view, R.id.drama_rec, R.id.txt_drama, R.id.img_more_drama, "tv", Constants.DRAMA_TV_ENDPOINT, sharedPool);
        sciFiFantasyRow = new ContentRow(view, R.id.scifi_fantasy_rec, R.id.txt_scifi_fantasy, R.id.img_more_scifi_fantasy, "tv", Constants.SCIFI_FANTASY_TV_ENDPOINT, sharedPool);
        chineseRow = new ContentRow(view, R.id.chinese_rec, R.id.txt_chinese, R.id.img_more_chinese, "tv", Constants.CHINESE_TV_ENDPOINT, sharedPool);
        spanishRow = new ContentRow(view, R.id.spanish_rec, R.id.txt_spanish, R.id.img_more_spanish, "tv", Constants.SPANISH_TV_ENDPOINT, sharedPool);
        hindiRow = new ContentRow(view, R.id.hindi_rec, R.id.txt_hindi, R.id.img_more_hindi, "tv", Constants.HINDI_TV_ENDPOINT, sharedPool);
        cartoonRow = new ContentRow(view, R.id.cartoon_rec, R.id.txt_cartoon, R.id.img_more_cartoon, "tv", Constants.CARTOON_TV_ENDPOINT, sharedPool);
    }

    private boolean isTvDevice() {
        Context context = requireContext();
        // The stored override decides first: "tv" forces true, "phone" forces false, and any other
        // value, including the default "auto", falls through to detection.
        String override = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("device_type_override", "auto");
        if ("tv".equals(override)) return true;
        if ("phone".equals(override)) return false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Detection reports a TV when the UI mode is television or when the package manager
        // reports the leanback feature.
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature("android.software.leanback");
    }

    private void setupParentPadding(View view) {
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome home = (FragmentHome) getParentFragment();
            // Posted so the parent's app bar has been measured before its height is read;
            // applyPaddingFromHome ignores a height of 0.
            view.post(() -> applyParentPadding(this, home));
        }
    }

    private void setupScrollListener() {
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome parent = (FragmentHome) getParentFragment();
            nested_scroll_view_tvshows.setOnScrollChangeListener((OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // Purely horizontal changes are skipped; the delta is positive going down, for
                // example 300 - 250 = 50, and negative going up.
                if (scrollY != oldScrollY) {
                    parent.onHomeContentScrolled(scrollY, scrollY - oldScrollY);
                }
            });
        }
    }

    private void setupTopSlider() {
        // On a TV the slider is hidden and sliderRunnable stays null, which turns startAutoSlider
        // into a no-op.
        if (isTvDevice()) {
            if (sliderContainer != null) sliderContainer.setVisibility(View.GONE);
            return;
        }

        sliderAdapter = new SliderAdapter(requireContext(), sliderItems);
        viewpager_slider.setAdapter(sliderAdapter);
        // Keeps up to three pages on each side of the current page created, so neighbouring slides
        // are ready when the pager moves.
        viewpager_slider.setOffscreenPageLimit(3);

        CompositePageTransformer transformer = new CompositePageTransformer();
        // Converts 12 dp to pixels; at a density of 2.0 this gives a 24 px gap between pages.
        int pageMarginPx = (int) (12 * getResources().getDisplayMetrics().density);
        transformer.addTransformer(new MarginPageTransformer(pageMarginPx));
        viewpager_slider.setPageTransformer(transformer);

        sliderRunnable = new FragmentActionRunnable(this, 1);
        viewpager_slider.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // A user drag cancels the pending advance, and reaching idle schedules a new one;
                // idle also follows the animated page change from moveToNextSlide.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoSlider();
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    startAutoSlider();
                }
            }
        });

        viewpager_slider.setFocusable(true);
    }
    private void startAutoSlider() {
        if (isTvDevice() || sliderRunnable == null) return;
        // Removing before posting keeps at most one pending advance in the queue.
        sliderHandler.removeCallbacks(sliderRunnable);
        sliderHandler.postDelayed(sliderRunnable, SLIDER_DELAY_MS);
    }
    private void stopAutoSlider() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }
    private void initializeClickListeners() {
        if (retryButton != null) {
            // Retry only asks the view model to reload; the uiState observer then switches the
            // visible layouts.
            retryButton.setOnClickListener(v -> viewModel.loadTvShowsContent());
        }
    }

    private void setupObservers() {
        viewModel.uiState.observe(getViewLifecycleOwner(), this::onUiStateChanged);
        viewModel.networks.observe(getViewLifecycleOwner(), this::onNetworksChanged);
        viewModel.tvShowsContent.observe(getViewLifecycleOwner(), this::onTvShowsContentChanged);
        viewModel.sliderItems.observe(getViewLifecycleOwner(), this::onSliderItemsChanged);
    }
    private void onPremiumStateChanged(Boolean premium) {
        isUserPremium = premium;
        // Only the premium case changes the view; a non-premium value leaves the banner
        // container's visibility as it is.
        if (isUserPremium) {
            if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
        }
    }

    private void onUiStateChanged(TvShowsViewModel.UiState state) {
        // A null state is ignored, so the current layout stays visible.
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

    private void setUiStateLoading() {
        shimmer_content_container.setVisibility(View.VISIBLE);
        shimmer_content_container.startShimmer();
        nested_scroll_view_tvshows.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    private void setUiStateLoaded() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_tvshows.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    private void setUiStateError() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_tvshows.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        // The error state also hides the slider and its shimmer; the loaded state does not show
        // them again, and only onSliderItemsChanged with a non-empty list does.
        viewpager_slider.setVisibility(View.GONE);
        shimmer_viewpager_container.setVisibility(View.GONE);
    }

    private void onTvShowsContentChanged(ContentRepository.TvShowsContent data) {
        if (data == null) return;
        // Each row's adapter receives its own list from the same content object.
        airingTodayRow.adapter.updateData(data.airingToday);
        onTheAirRow.adapter.updateData(data.onTheAir);
        topRatedRow.adapter.updateData(data.topRated);
        actionAdventureRow.adapter.updateData(data.actionAdventure);
        animationRow.adapter.updateData(data.animation);
        comedyRow.adapter.updateData(data.comedy);
        crimeRow.adapter.updateData(data.crime);
        dramaRow.adapter.updateData(data.drama);
        sciFiFantasyRow.adapter.updateData(data.sciFiFantasy);

        chineseRow.adapter.updateData(data.chinese);
        spanishRow.adapter.updateData(data.spanish);
        hindiRow.adapter.updateData(data.hindi);
        cartoonRow.adapter.updateData(data.cartoon);
    }


    private void onNetworksChanged(List<TvShowsViewModel.NetworkItem> networks) {
        // A null list clears the network row.
        networkAdapter.updateData(networks);
    }

    private void onSliderItemsChanged(List<SliderItem> items) {
        // The TV check is repeated here because items can arrive after setup, and the slider must
        // stay hidden on TVs.
        if (isTvDevice()) {
            if (sliderContainer != null) sliderContainer.setVisibility(View.GONE);
            return;
        }

        // A null or empty list hides the pager and its shimmer but keeps the previous items in
        // sliderItems, so onResume may still restart the auto-advance.
        if (items != null && !items.isEmpty()) {
            sliderItems.clear();
            sliderItems.addAll(items);
            if (sliderAdapter != null) sliderAdapter.notifyDataSetChanged();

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
     * Static entry point used by the posted lambda in setupParentPadding; the other static methods
     * below forward in the same way to the private handlers.
     */
    public static void applyParentPadding(TvShowsFragment target, FragmentHome home) {
        target.applyPaddingFromHome(home);
    }
    private void applyPaddingFromHome(FragmentHome fragmentHome) {
        int height = fragmentHome.getMeasuredAppBarHeight();
        // A height of 0 or less means the app bar has not been measured, and the padding is left
        // unchanged.
        if (height > 0) {
            nested_scroll_view_tvshows.setPadding(0, height, 0, 0);
            // With clipToPadding off, content draws in the padded area and can scroll up beneath
            // the app bar.
            nested_scroll_view_tvshows.setClipToPadding(false);

            shimmer_content_container.setPadding(0, height, 0, 0);
            noConnectionLayout.setPadding(0, height, 0, 0);
        }
    }

    private void moveToNextSlide() {
        SliderAdapter adapter = (SliderAdapter) viewpager_slider.getAdapter();
        if (adapter == null) return;
        int count = adapter.getItemCount();
        if (count > 0) {
            int current = viewpager_slider.getCurrentItem();
            // The index wraps around: with 5 slides, current 4 gives (4 + 1) % 5 = 0, back to the
            // first slide.
            int next = (current + 1) % count;
            viewpager_slider.setCurrentItem(next, true);
        }
    }

    public static void loadBannerAd(TvShowsFragment target) {
        target.doLoadBannerAd();
    }
    private void doLoadBannerAd() {
    }

    public static void bindTvShowsContent(TvShowsFragment target, ContentRepository.TvShowsContent data) {
        target.onTvShowsContentChanged(data);
    }
    public static void applyUiState(TvShowsFragment target, TvShowsViewModel.UiState state) {
        target.onUiStateChanged(state);
    }
    public static void applyPremiumState(TvShowsFragment target, Boolean premium) {
        target.onPremiumStateChanged(premium);
    }
    public static void applyNetworks(TvShowsFragment target, List<TvShowsViewModel.NetworkItem> networks) {
        target.onNetworksChanged(networks);
    }
    public static void applySliderItems(TvShowsFragment target, List<SliderItem> items) {
        target.onSliderItemsChanged(items);
    }
    public static void advanceSlider(TvShowsFragment target) {
        target.moveToNextSlide();
    }

    /**
     * Inner class so it can call getContext and openAllContent on the enclosing fragment.
     */
    public class ContentRow {
        final HomeRecyclerAdapter adapter;

        public ContentRow(View parent, int recyclerId, int titleId, int moreId,
                          String type, String fullUrl, RecycledViewPool sharedPool) {
            RecyclerView recyclerView = parent.findViewById(recyclerId);
            TextView title = parent.findViewById(titleId);
            ImageView more = parent.findViewById(moreId);

            // The adapter starts empty and is filled by onTvShowsContentChanged.
            adapter = new HomeRecyclerAdapter(getContext(), new ArrayList<>());
            LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            // Lets the layout manager prefetch four items when the row comes into view inside the
            // nested layout.
            lm.setInitialPrefetchItemCount(4);
            recyclerView.setLayoutManager(lm);
            recyclerView.setHasFixedSize(false);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setRecycledViewPool(sharedPool);
            recyclerView.setAdapter(adapter);

            // The title text is read when the click happens, and the endpoint is expanded into a
            // full URL by Constants.buildUrl.
            more.setOnClickListener(v -> openAllContent(type, title.getText().toString(), Constants.buildUrl(fullUrl)));
        }
    }

    private void openAllContent(String type, String title, String url) {
        // AllContentActivity receives the type, the display title and the complete endpoint URL as
        // extras.
        Intent intent = new Intent(getActivity(), AllContentActivity.class);
        intent.putExtra(Constants.EXTRA_TYPE, type);
        intent.putExtra(Constants.EXTRA_TITLE, title);
        intent.putExtra(Constants.EXTRA_ENDPOINT, url);
        startActivity(intent);
    }

    public class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.NetworkViewHolder> {

        private final List<TvShowsViewModel.NetworkItem> networkList = new ArrayList<>();

        /**
         * The private constructor means only the enclosing fragment creates this adapter.
         */
        private NetworkAdapter() {
        }

        public class NetworkViewHolder extends RecyclerView.ViewHolder {
            ImageView logo;

            public NetworkViewHolder(@NonNull View itemView) {
                super(itemView);
                logo = itemView.findViewById(R.id.img_network_logo);
            }
        }

        @Override
        public NetworkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_network, parent, false);
            return new NetworkViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull NetworkViewHolder holder, int position) {
            TvShowsViewModel.NetworkItem item = networkList.get(position);

            com.bumptech.glide.Glide.with(holder.itemView.getContext())
                    .load(item.logoUrl)
                    .into(holder.logo);

            holder.itemView.setOnClickListener(v -> {
                // The network id is inserted into a discover query; id 42 gives
                // "discover/tv?with_networks=42&sort_by=popularity.desc", which buildUrl then
                // expands.
                String filterUrl = "discover/tv?with_networks=" + item.id + "&sort_by=popularity.desc";
                openAllContent("tv", item.name, Constants.buildUrl(filterUrl));
            });
        }

        @Override
        public int getItemCount() {
            return networkList.size();
        }
        public void updateData(List<TvShowsViewModel.NetworkItem> newList) {
            // The list is cleared first, so a null input leaves the row empty rather than stale.
            networkList.clear();
            if (newList != null) networkList.addAll(newList);
            notifyDataSetChanged();
        }
    }

    private void loadIronSourceBanners() {
        // Returns when the fragment is detached, an initialisation is already running, or a banner
        // has loaded.
        if (getActivity() == null || isIronSourceLoading || isIronSourceLoaded) return;
        // Set before init so a second call made while init is pending returns at the guard.
        this.isIronSourceLoading = true;
        IronSource.init(getActivity(), "YOUR_IRONSOURCE_APP_KEY", new BannerInitListener(this));

    }

    /**
     * Package-private so BannerInitListener can call it after init completes. Any previous banner
     * is destroyed and its views removed before a new one is created.
     */
    final void executeIronSourceBannerLoad() {
        if (getActivity() == null) return;

        if (isBanner1 != null) {
            // Any earlier banner is destroyed and its view removed, so only one banner sits in the
            // container.
            IronSource.destroyBanner(isBanner1);
            ironsource_banner_1.removeAllViews();
        }

        isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
        // If no banner was created or the container is missing, the loading flag is cleared so a
        // later call can try again.
        if (isBanner1 == null || ironsource_banner_1 == null) {
            isIronSourceLoading = false;
            return;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Index 0 puts the banner in front of any other children of the frame.
        ironsource_banner_1.addView(isBanner1, 0, layoutParams);

        // The listener is attached to the banner.
        isBanner1.setLevelPlayBannerListener(new LevelPlayBannerListener() {
            @Override
            public void onAdLoaded(AdInfo adInfo) {
                isIronSourceLoading = false;
                // After a successful load, loadIronSourceBanners stops reloading until
                // onDestroyView resets this flag.
                isIronSourceLoaded = true;
            }
            @Override
            public void onAdLoadFailed(IronSourceError error) {
                error.getErrorMessage();
                error.getErrorCode();

                // A failure clears the loading flag so a retry is possible, and it hides the whole
                // banner area.
                isIronSourceLoading = false;
                if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
            }
            @Override
            public void onAdScreenDismissed(AdInfo adInfo) {  }
            @Override
            public void onAdScreenPresented(AdInfo adInfo) {  }
        });

    }

    @Override
    public void onDestroyView() {
        // Both flags are reset because the next view created for this fragment needs a fresh
        // banner, and the banner tied to the old view is destroyed.
        isIronSourceLoaded = false;
        isIronSourceLoading = false;
        if (isBanner1 != null) IronSource.destroyBanner(isBanner1);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the host activity's resume to the IronSource SDK; onPause does the same for
        // pause.
        if (getActivity() != null) IronSource.onResume(getActivity());
        if (!isUserPremium) { }
        // Restarts the slider only when slides exist and the device is not a TV; startAutoSlider
        // also clears any advance still queued.
        if (!sliderItems.isEmpty() && !isTvDevice()) startAutoSlider();
    }
    @Override
    public void onPause() {
        if (getActivity() != null) IronSource.onPause(getActivity());
        // The pending slide advance is removed so the pager does not move while the fragment is
        // paused.
        stopAutoSlider();
        super.onPause();
    }

    /**
     * Static nested class that keeps an explicit reference to the fragment, so it holds no hidden
     * outer instance.
     */
    static class BannerInitListener implements InitializationListener {
        final TvShowsFragment fragment;

        public BannerInitListener(TvShowsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onInitializationComplete() {
            // The null check skips the hand-off when the fragment is no longer attached;
            // runOnUiThread moves the work onto the main thread.
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new FragmentActionRunnable(this, 2));
            }
        }

        /**
         * Static entry point that forwards to the private executeBannerLoad, which in turn calls
         * the fragment's executeIronSourceBannerLoad.
         */
        public static void runBannerLoad(BannerInitListener listener) {
            listener.executeBannerLoad();
        }

        private void executeBannerLoad() {
            fragment.executeIronSourceBannerLoad();
        }
    }
}
