/*
 * Builds the home screen from a fragment-scoped view model whose three observed streams (load
 * state, slider items, row content) switch between a shimmer placeholder, the scrolling content
 * and a retry layout, fill an auto-advancing top pager and fill nine horizontal content rows.
 * Watch history stored in shared preferences is parsed off the main thread on every resume and
 * shown as a capped recent row. Banner ads are created through IronSource after SDK
 * initialization; the second banner is requested only when the first fails, and both are destroyed
 * with the view. When nested in FragmentHome, the content is padded below the parent's measured
 * app bar and scroll deltas are reported back to it.
 */
package com.norrotec.rplayer.features.home;

import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.WatchedActivity;
import com.norrotec.rplayer.activities.WatchedAdapter;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.SliderItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {

    /**
     * Each start reposts the runnable with this delay, so the next page comes 4 seconds after the
     * most recent start or return to idle.
     */
    private static final long SLIDER_DELAY_MS = 4000L;

    private HomeViewModel viewModel;

    private NestedScrollView nested_scroll_view_home;
    private ShimmerFrameLayout shimmer_content_container;
    private View noConnectionLayout;
    private Button retryButton;

    private FrameLayout sliderContainer;
    private ViewPager2 viewpager_slider;
    private ShimmerFrameLayout shimmer_viewpager_container;
    private SliderAdapter sliderAdapter;
    /**
     * Handed to SliderAdapter in setupTopSlider and changed in place, so the handlers clear and
     * refill it instead of replacing it, then notify the adapter.
     */
    private final List<SliderItem> sliderItems = new ArrayList<>();
    /**
     * Bound to the main looper so sliderRunnable drives the ViewPager2 on the UI thread.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    private Runnable sliderRunnable;

    private RecyclerView recent_rec;
    private LinearLayout linear_recent;
    private WatchedAdapter watchedAdapter;
    private SharedPreferences watched_data;
    private ImageView imageview_morewatched;

    private ContentRow popularRow;
    private ContentRow popularTvRow;
    private ContentRow bestTvRow;
    private ContentRow topRatedTvRow;
    private ContentRow kidsRow;
    private ContentRow animeRow;
    private ContentRow kDramaRow;
    private ContentRow bollywoodRow;
    private ContentRow turkishRow;

    private LinearLayout bannerContainer;
    private LinearLayout bannerContainer2;
    private WebView adsterra_banner_1;
    private WebView adsterra_banner_2;
    private FrameLayout ironsource_banner_1;
    private FrameLayout ironsource_banner_2;

    /**
     * Guards for loadIronSourceBanners: loading is set while a request is pending and loaded once
     * banner one succeeds, and either one blocks a repeat init; onDestroyView clears both.
     */
    private boolean isIronSourceLoading = false;
    private boolean isIronSourceLoaded = false;
    private boolean isUserPremium = false;
    private IronSourceBannerLayout isBanner1;
    private IronSourceBannerLayout isBanner2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        // Scoped to this fragment, so the view model outlives each view that onCreateView builds.
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);

        // Views must be looked up before the rows, padding, listeners and slider use them, and
        // setupTopSlider must create sliderAdapter and sliderRunnable before observers can deliver
        // items that start the auto slider.
        initializeViews(view);
        initializeContentRows(view);
        setupParentPadding(view);
        setupScrollListener();
        setupTopSlider();
        initializeClickListeners();
        setupObservers();

        // A true value hides the first banner container; a false value only updates the flag and
        // leaves visibility as it is.
        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(), isPremium -> {
            this.isUserPremium = isPremium;
            if (this.isUserPremium && bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
            }
        });

        return view;
    }

    private void setupObservers() {
        // uiState picks which top-level layout shows, while sliderItems and homeContent fill it.
        viewModel.uiState.observe(getViewLifecycleOwner(), this::onUiStateChanged);
        viewModel.sliderItems.observe(getViewLifecycleOwner(), this::onSliderItemsChanged);
        viewModel.homeContent.observe(getViewLifecycleOwner(), this::onHomeContentChanged);

        // Second slider observer: hides the slider container on TV devices
        viewModel.sliderItems.observe(getViewLifecycleOwner(), this::onTvSliderItemsChanged);
    }


    /**
     * On a TV the whole slider container is hidden and nothing else runs; otherwise it refills the
     * shared list and shows the pager like onSliderItemsChanged, but leaves the container's
     * visibility to that handler.
     */
    private void onTvSliderItemsChanged(List<SliderItem> newItems) {
        if (isTvDevice()) {
            if (sliderContainer != null)
                sliderContainer.setVisibility(View.GONE);
            return;
        }

        // Null and empty lists are handled alike: pager and shimmer are both hidden.
        if (newItems != null && !newItems.isEmpty()) {
            sliderItems.clear();
            sliderItems.addAll(newItems);
            if (sliderAdapter != null)
                sliderAdapter.notifyDataSetChanged();

            shimmer_viewpager_container.stopShimmer();
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.VISIBLE);
            startAutoSlider();
        } else {
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.GONE);
        }
    }

    private void onUiStateChanged(HomeViewModel.UiState state) {
        if (state == null)
            return;

        // A state outside these three changes nothing.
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

    /**
     * A non-empty list replaces the shared items, ends the placeholder, shows container and pager
     * and restarts the timer; null or empty hides the container too, so no blank slider area
     * remains.
     */
    private void onSliderItemsChanged(List<SliderItem> newItems) {
        if (newItems != null && !newItems.isEmpty()) {
            sliderItems.clear();
            sliderItems.addAll(newItems);
            if (sliderAdapter != null)
                sliderAdapter.notifyDataSetChanged();

            shimmer_viewpager_container.stopShimmer();
            shimmer_viewpager_container.setVisibility(View.GONE);
            if (sliderContainer != null)
                sliderContainer.setVisibility(View.VISIBLE);
            viewpager_slider.setVisibility(View.VISIBLE);
            startAutoSlider();
        } else {
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.GONE);
            if (sliderContainer != null)
                sliderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Null content is ignored, so the rows keep their previous data; otherwise each of the nine
     * adapters gets its matching list.
     */
    private void onHomeContentChanged(ContentRepository.HomeContent content) {
        if (content == null)
            return;

        popularRow.adapter.updateData(content.popularMovies);
        popularTvRow.adapter.updateData(content.popularTvShows);
        bestTvRow.adapter.updateData(content.bestTvShows);
        topRatedTvRow.adapter.updateData(content.topRatedTvShows);
        kidsRow.adapter.updateData(content.kidsMovies);
        animeRow.adapter.updateData(content.animeShows);
        kDramaRow.adapter.updateData(content.koreanDramas);
        bollywoodRow.adapter.updateData(content.bollywoodMovies);
        turkishRow.adapter.updateData(content.turkishShows);
    }

    @Override
    public void onResume() {
        super.onResume();
        // IronSource lifecycle forwarding needs the host activity, so it is skipped while
        // detached.
        if (getActivity() != null)
            IronSource.onResume(getActivity());
        // Restarts the timer that onPause stopped, only when items exist; startAutoSlider would
        // also refuse on a TV.
        if (!sliderItems.isEmpty() && !isTvDevice())
            startAutoSlider();

        // Reloaded on every resume so entries saved while another screen was in front show up on
        // return.
        loadWatchedHistory();
    }

    @Override
    public void onPause() {
        if (getActivity() != null)
            IronSource.onPause(getActivity());
        // Removing the pending callback keeps the pager from advancing while the fragment is
        // paused.
        stopAutoSlider();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleared so a recreated view, with fresh banner holders, can start a new load.
        isIronSourceLoaded = false;
        isIronSourceLoading = false;

        if (isBanner1 != null)
            IronSource.destroyBanner(isBanner1);
        if (isBanner2 != null)
            IronSource.destroyBanner(isBanner2);
        super.onDestroyView();
    }

    private void loadIronSourceBanners() {
        // Returns when detached, when a request is pending or when banner one already loaded, so
        // init runs once per view while the flags hold.
        if (getActivity() == null || isIronSourceLoading || isIronSourceLoaded)
            return;

        isIronSourceLoading = true;

        // runOnUiThread makes sure the banner views are added on the UI thread whichever thread
        // reports completion; a detached fragment drops the callback.
        IronSource.init(getActivity(), "YOUR_IRONSOURCE_APP_KEY", new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> executeIronSourceBannerLoad());
            }
        });
    }

    /**
     * Tears down any existing banners and their holder children, then creates and loads banner
     * one; banner two is created only from banner one's failure callback.
     */
    final void executeIronSourceBannerLoad() {
        if (getActivity() == null)
            return;

        // Destroy old banners before creating new ones
        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
            ironsource_banner_1.removeAllViews();
        }
        if (isBanner2 != null) {
            IronSource.destroyBanner(isBanner2);
            ironsource_banner_2.removeAllViews();
        }

        // A null banner or a missing holder clears the loading flag, so a later call may try
        // again.
        isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
        if (isBanner1 != null && ironsource_banner_1 != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Index 0 puts the banner ahead of any other child already in the holder.
            ironsource_banner_1.addView(isBanner1, 0, layoutParams);

            isBanner1.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    // Marking loaded makes loadIronSourceBanners return early until onDestroyView
                    // resets it.
                    isIronSourceLoaded = true;
                    isIronSourceLoading = false;
                    if (bannerContainer != null)
                        bannerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoadFailed(IronSourceError error) {
                    // The first container is hidden and a second banner is requested in the other
                    // holder; loaded stays false, so a later loadIronSourceBanners call would init
                    // again.
                    isIronSourceLoading = false;
                    if (bannerContainer != null)
                        bannerContainer.setVisibility(View.GONE);
                    loadSecondIronSourceBanner();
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

            });
            IronSource.loadBanner(isBanner1);
        } else {
            isIronSourceLoading = false;
        }
    }

    /**
     * Banner two lives in ironsource_banner_2; success needs no action because its container is
     * not hidden beforehand here, and failure hides bannerContainer2.
     */
    private void loadSecondIronSourceBanner() {
        if (getActivity() == null)
            return;

        isBanner2 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
        if (isBanner2 != null && ironsource_banner_2 != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ironsource_banner_2.addView(isBanner2, 0, layoutParams);
            isBanner2.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                }

                @Override
                public void onAdLoadFailed(IronSourceError error) {
                    if (bannerContainer2 != null)
                        bannerContainer2.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {
                }

                @Override
                public void onAdLeftApplication(AdInfo adInfo) {
                }

            });
            IronSource.loadBanner(isBanner2);
        }
    }

    private void loadWatchedHistory() {
        // JSON decoding runs on a plain background thread; only the view updates are posted back
        // with runOnUiThread.
        new Thread(() -> {

            // Read from key "watched_data" as a JSON array of string maps; a missing key yields
            // "[]", which parses to an empty list and hides the section.
            String jsonString = watched_data.getString("watched_data", "[]");
            Type type = new TypeToken<List<Map<String, String>>>() {
            }.getType();
            List<Map<String, String>> rawList = new Gson().fromJson(jsonString, type);

            // If the fragment detached during parsing the result is dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (rawList != null && !rawList.isEmpty()) {
                        linear_recent.setVisibility(View.VISIBLE);

                        // At most the first 15 entries are shown: 40 stored gives 15, 6 stored
                        // gives 6. The sublist is copied so the adapter holds its own list rather
                        // than a view into rawList.
                        int limit = Math.min(rawList.size(), 15);
                        List<Map<String, String>> displayList = new ArrayList<>(rawList.subList(0, limit));
                        watchedAdapter.updateData(displayList);
                    } else {
                        linear_recent.setVisibility(View.GONE);
                        watchedAdapter.updateData(new ArrayList<>());
                    }
                });
            }
        }).start();
    }

    private void initializeViews(View view) {
        nested_scroll_view_home = view.findViewById(R.id.nested_scroll_view_home);
        shimmer_content_container = view.findViewById(R.id.shimmer_content_container);
        // The retry button is looked up inside the no-connection layout, not the whole view.
        noConnectionLayout = view.findViewById(R.id.linear7);
        retryButton = noConnectionLayout.findViewById(R.id.btnRetry);

        sliderContainer = view.findViewById(R.id.slider_container);
        viewpager_slider = view.findViewById(R.id.viewpager_slider);
        shimmer_viewpager_container = view.findViewById(R.id.shimmer_viewpager_container);

        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);
        adsterra_banner_2 = view.findViewById(R.id.adsterra_banner_2);
        bannerContainer = view.findViewById(R.id.banner_container);
        bannerContainer2 = view.findViewById(R.id.banner_container2);

        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);
        ironsource_banner_2 = view.findViewById(R.id.ironsource_banner_2);

        recent_rec = view.findViewById(R.id.recent_rec);
        linear_recent = view.findViewById(R.id.linear_recent);
        imageview_morewatched = view.findViewById(R.id.imageview_morewatched);

        // Same preferences file that loadWatchedHistory reads on each resume.
        watched_data = requireContext().getSharedPreferences("watched_data", android.content.Context.MODE_PRIVATE);
        watchedAdapter = new WatchedAdapter(requireContext(), new ArrayList<>());
        recent_rec.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recent_rec.setAdapter(watchedAdapter);
    }

    /**
     * Each call passes the header id also as the see-all id, so tapping the row title opens the
     * full list for that type and endpoint.
     */
    private void initializeContentRows(View view) {
        popularRow = new ContentRow(view, R.id.popular_rec, R.id.txt_popular, R.id.txt_popular,
                Constants.MOVIE, Constants.URL_POPULAR);
        popularTvRow = new ContentRow(view, R.id.popular_tv_rec, R.id.txt_popular_tv,
                R.id.txt_popular_tv, Constants.TV, Constants.POPULAR_TV_ENDPOINT);
        bestTvRow = new ContentRow(view, R.id.best_tv_rec, R.id.txt_besttv, R.id.txt_besttv,
                Constants.TV, Constants.URL_BEST_TV);
        topRatedTvRow = new ContentRow(view, R.id.topratedtv_rec, R.id.txt_topratedtv, R.id.txt_topratedtv,
                Constants.TV, Constants.URL_TOP_RATED);
        kidsRow = new ContentRow(view, R.id.kids_rec, R.id.txt_kids, R.id.txt_kids,
                Constants.MOVIE, Constants.URL_KIDS);
        animeRow = new ContentRow(view, R.id.anime_rec, R.id.txt_anime, R.id.txt_anime,
                Constants.TV, Constants.URL_ANIME);
        kDramaRow = new ContentRow(view, R.id.kdrama_rec, R.id.txt_kdrama, R.id.txt_kdrama,
                Constants.TV, Constants.URL_KDRAMA);
        bollywoodRow = new ContentRow(view, R.id.bollywood_rec, R.id.txt_bollywood, R.id.txt_bollywood,
                Constants.MOVIE, Constants.URL_BOLLYWOOD);
        turkishRow = new ContentRow(view, R.id.turkish_rec, R.id.txt_turkish, R.id.txt_turkish,
                Constants.TV, Constants.URL_TURKISH);
    }

    /**
     * Only applies under FragmentHome. post defers the work until the app bar has been laid out,
     * so its measured height is known; a height of 0 or less leaves padding untouched.
     */
    private void setupParentPadding(View view) {
        Fragment parent = getParentFragment();
        if (parent instanceof FragmentHome) {
            FragmentHome homeFrag = (FragmentHome) parent;

            homeFrag.getAppBar().post(() -> {
                // Measured height of the parent's app bar
                int dynamicHeight = homeFrag.getMeasuredAppBarHeight();

                if (dynamicHeight > 0) {
                    // 1. Apply to the content
                    nested_scroll_view_home.setPadding(0, dynamicHeight, 0, 0);
                    // With clipping off, content scrolls through the padded top area instead of
                    // being cut at the padding edge.
                    nested_scroll_view_home.setClipToPadding(false);

                    // 2. Apply to the shimmer layout
                    shimmer_content_container.setPadding(0, dynamicHeight, 0, 0);

                    // 3. Apply to the no-connection layout
                    noConnectionLayout.setPadding(0, dynamicHeight, 0, 0);
                }
            });
        }
    }

    /**
     * Reports the new offset and the signed change: scrolling from 120 to 150 sends (150, 30),
     * then back to 100 sends (100, -50); events with no vertical change are skipped.
     */
    private void setupScrollListener() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof FragmentHome) {
            FragmentHome parentFragment = (FragmentHome) fragment;
            nested_scroll_view_home.setOnScrollChangeListener(
                    (NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) -> {
                        if (scrollY != oldScrollY)
                            parentFragment.onHomeContentScrolled(scrollY, scrollY - oldScrollY);
                    });
        }
    }

    private void setupTopSlider() {
        sliderAdapter = new SliderAdapter(requireContext(), sliderItems);
        viewpager_slider.setAdapter(sliderAdapter);
        // Keeps up to three pages on each side of the current one attached, so neighbours are
        // ready when the pager advances.
        viewpager_slider.setOffscreenPageLimit(3);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // 12 dp in pixels: density 2.0 gives 24; density 2.625 gives 31.5, truncated to 31 by the
        // cast.
        int marginDp = (int) (12 * getResources().getDisplayMetrics().density);
        compositePageTransformer.addTransformer(new MarginPageTransformer(marginDp));
        viewpager_slider.setPageTransformer(compositePageTransformer);

        // Advances one page and wraps: with 5 items, index 4 goes to (4+1)%5 = 0. It does not
        // repost itself; the animated move ends in the idle state, whose callback calls
        // startAutoSlider and schedules the next tick.
        sliderRunnable = () -> {
            SliderAdapter adapter = (SliderAdapter) viewpager_slider.getAdapter();
            if (adapter == null)
                return;
            int count = adapter.getItemCount();
            if (count > 0) {
                int currentIndex = viewpager_slider.getCurrentItem();
                int nextIndex = (currentIndex + 1) % count;
                viewpager_slider.setCurrentItem(nextIndex, true);
            }
        };

        viewpager_slider.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // A user drag cancels the pending advance; any return to idle, after a drag or an
                // automatic move, schedules the next one.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                    stopAutoSlider();
                else if (state == ViewPager2.SCROLL_STATE_IDLE)
                    startAutoSlider();
            }
        });

        viewpager_slider.setFocusable(true);
    }

    /**
     * TV devices never auto-advance. Removing first leaves at most one pending callback, so
     * repeated calls reset the 4 second timer instead of stacking advances.
     */
    private void startAutoSlider() {
        if (isTvDevice())
            return;

        stopAutoSlider();
        sliderHandler.postDelayed(sliderRunnable, SLIDER_DELAY_MS);
    }

    private void stopAutoSlider() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    private void initializeClickListeners() {
        retryButton.setOnClickListener(v -> {
            // Only asks the view model to reload; the resulting uiState changes switch the
            // layouts.
            viewModel.loadHomeContent();
        });
        imageview_morewatched.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), WatchedActivity.class));
        });

    }

    private void setUiStateLoading() {
        shimmer_content_container.setVisibility(View.VISIBLE);
        shimmer_content_container.startShimmer();
        nested_scroll_view_home.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    private void setUiStateLoaded() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_home.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Besides showing the retry layout, the pager and its shimmer are hidden; sliderContainer
     * keeps its current visibility.
     */
    private void setUiStateError() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_home.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);

        viewpager_slider.setVisibility(View.GONE);
        shimmer_viewpager_container.setVisibility(View.GONE);

    }

    /**
     * Queried on every call through UiModeManager; requireContext throws if the fragment is
     * detached, so callers must run while attached.
     */
    private boolean isTvDevice() {
        return ((android.app.UiModeManager) requireContext().getSystemService(android.content.Context.UI_MODE_SERVICE))
                .getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Passes the row's type, header text and full URL to the view model, which handles opening the
     * list.
     */
    private void openAllContent(String type, String title, String endpoint) {
        viewModel.openAllContent(type, title, endpoint);
    }

    /**
     * Inner rather than static so its click handler can reach getContext and openAllContent of the
     * enclosing fragment.
     */
    public class ContentRow {
        final HomeRecyclerAdapter adapter;

        public ContentRow(View view, int recViewId, int headerTxtId, int seeAllId, String type, String endpoint) {
            RecyclerView rec = view.findViewById(recViewId);
            TextView txt = view.findViewById(headerTxtId);
            View see = view.findViewById(seeAllId);
            adapter = new HomeRecyclerAdapter(getContext(), new ArrayList<>());
            rec.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            rec.setAdapter(adapter);
            // The header text is read at tap time, so the title passed on matches what is shown;
            // the endpoint is turned into a full URL by Constants.buildUrl on each tap.
            see.setOnClickListener(v -> openAllContent(type, txt.getText().toString(), Constants.buildUrl(endpoint)));
        }
    }
}
