/*
 * Shows a grid of drama topics fetched from a backend and, for users who are not premium, an
 * IronSource banner above the grid. onViewCreated wires the views, queues the topic fetch on a
 * single-thread executor and starts the ad SDK initialisation. The network thread posts parsed
 * results back through mainThreadHandler, and setUiState then shows the progress, grid or error
 * layout. Banner loading happens in two steps: loadIronSourceBanners initialises the SDK, then
 * IronSourceInitListener calls executeIronSourceBannerLoad on the UI thread, while the two
 * isIronSource flags stop a second load from starting.
 */
package com.norrotec.rplayer.features.home;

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
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.drama.DramaStreamExtractor;
import com.norrotec.rplayer.drama.DramaAdapter;
import com.norrotec.rplayer.drama.DramaTopic;
import com.norrotec.rplayer.drama.ShowsActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import org.json.JSONArray;
import org.json.JSONObject;

public class DramaFragment extends Fragment {

    /**
     * For each value, setUiState makes exactly one of the progress, grid and error layouts visible
     * and hides the other two.
     */
    public enum UiState {
        LOADING,
        CONTENT,
        ERROR
    }

    private static final String TAG = "DramaFragment";
    /**
     * The base URL is read from a JVM system property with a fixed fallback, and the endpoint path
     * is appended once at class load, so the base must end in a slash.
     */
    private static final String SERVER_URL = System.getProperty("rplayer.drama_backend_url", "http://backend.example/") + "search/v3/getShowsTopics";
    /**
     * This request body is written to the connection exactly as stored; it is never built or
     * encrypted at runtime.
     */
    private static final String ENCRYPTED_POST = "0ItyTBtb58kb1zOEruWTFsjIsKhw7EC2wQkF2I2hwxDZpmoKAvPtFqnjh1VfxQoaNjnmiIYgPs3TUS/fIIg1bMktxsLT95CwaAdzfzWDm3wp1YHtpEdAq/mpwZNWUdiOnqPkJx7hHgle2cNHhKCkZMU2LbzAQFre+nMiAgnihJ/BBwHMgZoWdcKNFrgyIYcAi1zxXQDhQJU6LJzT0kCif6UopMC+abnzP9em2x2hY3o+XBU7hox3MDa3hJu7zNZq5mKLD8cAurCveFgxdg9Mf+8euuPZBA6lL8WZZ72QB59ZXJztDZofeqU9SeAIBXm/mV+JwN/YheCz6mDrQbG5my1RpLV6RaG4jK8AN7SyVs0gS/219XLRn5whu7bZVs/ZJhKFNN/LMMkKx/z7G+QfSA0b3LqRB+GJW+ofHoHOORaI906/yHqbe12c4LOpPKSc1q5uqLSiBrAx3ZLoUQTKQEGLxnfe9wjirvadelWPbD9Bnh9UKmjnKQPggu5GkOejPpIkmTRa2IXO63kptcSNiY/LKdcZahc+YbphNql5N9tv/hlP4HwPqpJ+EaxeKwai7CfQto/qGagV1mxe9X5om2m3ujkdJ1QsJ+H8q3t9YLFVSw7XbDoNjAXDIi0UtswiDyLrBdQwNjt6JGk8cLY9qxqHsRlZnQaG/aHCgNiqnCmUrVXQrgp0M6rJmcrdbCLm:ZmVkY2JhOTg3NjU0MzIxMA==";
    /**
     * This key is passed to DramaStreamExtractor.decryptWithKey to turn the response body into
     * JSON.
     */
    private static final String AES_KEY = "YOUR_AES_KEY";

    private RecyclerView recyclerView;
    private DramaAdapter dramaAdapter;
    private LinearLayout progressLayout, errorLayout;
    private Button retryButton;
    private LinearLayout bannerContainer;
    private WebView adsterraBanner;

    /**
     * Runs fetchDramaTopics off the main thread; it is created in onViewCreated and recreated in
     * loadDramaTopics if it was shut down.
     */
    private ExecutorService executorService;
    /**
     * Together with isIronSourceLoaded, this flag makes loadIronSourceBanners return early while a
     * banner is pending or already loaded; onDestroyView resets both flags.
     */
    private boolean isIronSourceLoading = false;
    private boolean isIronSourceLoaded = false;
    private FrameLayout ironsource_banner_1;
    private IronSourceBannerLayout isBanner1;

    /**
     * Moves results from the executor thread back to the main thread, because views may only be
     * touched there.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean isUserPremium = false;

    // ── Decryption ────────────────────────────────────────────────────────────

    private String decrypt(String response) {
        // fetchDramaTopics treats a null result from this call as a load error.
        return DramaStreamExtractor.decryptWithKey(AES_KEY, response);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
        // A fresh executor is needed each time the view is created, because onDestroyView shuts
        // down the previous one.
        executorService = Executors.newSingleThreadExecutor();
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome home = (FragmentHome) getParentFragment();
            // Posted so that the parent's app bar has been measured before its height is read.
            view.post(() -> applyParentPadding(home));
        }
        // The observer is bound to the view lifecycle, so it stops with the view; it hides the
        // banner container once premium is reported.
        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(), this::onPremiumChanged);
        if (!isUserPremium) loadIronSourceBanners();
        loadDramaTopics();
    }

    @Override
    public void onDestroyView() {
        // Resetting the flags lets a recreated view load a fresh banner.
        isIronSourceLoaded = false;
        isIronSourceLoading = false;
        if (isBanner1 != null) IronSource.destroyBanner(isBanner1);
        super.onDestroyView();
        // shutdownNow interrupts a fetch that is in flight; any result already posted still checks
        // isAdded before it touches views.
        if (executorService != null) executorService.shutdownNow();
    }

    // ── Initialization ────────────────────────────────────────────────────────

    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.dramaRecyclerView);
        progressLayout = view.findViewById(R.id.linear_progress);
        errorLayout = view.findViewById(R.id.linear_error_state);
        retryButton = view.findViewById(R.id.btnRetry);
        bannerContainer = view.findViewById(R.id.banner_container);
        adsterraBanner = view.findViewById(R.id.adsterra_banner_1);
        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);

        boolean isTv = isTvDevice(requireContext());
        // TV gets six columns and phones three, so 18 topics fill three rows on TV and six rows on
        // a phone.
        int spanCount = isTv ? 6 : 3;
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), spanCount));
        // Retry goes back through loadDramaTopics, which shows the progress layout again and
        // queues a new fetch.
        retryButton.setOnClickListener(v -> loadDramaTopics());
    }

    /**
     * A saved override of "tv" or "phone" takes priority; any other value, including the default
     * "auto", falls back to checking for television UI mode or the leanback feature.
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

    // ── Network Logic ─────────────────────────────────────────────────────────

    private void loadDramaTopics() {
        setUiState(UiState.LOADING);
        // onDestroyView may have shut the executor down, so a new one is created here to keep
        // retries working.
        if (executorService == null || executorService.isShutdown()) executorService = Executors.newSingleThreadExecutor();
        executorService.execute(this::fetchDramaTopics);
    }

    /**
     * Runs on the executor thread and posts the fixed body, reads the whole response, decrypts it,
     * then hands the JSON on for parsing.
     */
    private void fetchDramaTopics() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(SERVER_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setDoOutput(true);

            try (OutputStream os = connection.getOutputStream()) {
                os.write(ENCRYPTED_POST.getBytes());
                os.flush();
            }

            StringBuilder encryptedResponse = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String inputLine;
                // readLine strips line breaks, so the lines are joined without separators into a
                // single string before decryption.
                while ((inputLine = br.readLine()) != null) {
                    encryptedResponse.append(inputLine);
                }
            }

            String decryptedJson = decrypt(encryptedResponse.toString());
            if (decryptedJson != null) {
                parseAndDisplayTopics(decryptedJson);
            } else {
                mainThreadHandler.post(() -> setUiState(UiState.ERROR));
            }

        } catch (Exception e) {
            // Any connection, HTTP status, read or decryption exception lands here and ends in the
            // error layout with its retry button.
            mainThreadHandler.post(() -> setUiState(UiState.ERROR));
        } finally {
            // Runs on both the success and the failure path, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Expects an object with a "data" array whose entries have id, name and image; a missing field
     * becomes an empty string, but a missing "data" array or a non-object entry throws and leads
     * to showParseError.
     */
    private void parseAndDisplayTopics(String jsonResponse) {
        try {
            JSONArray data = new JSONObject(jsonResponse).getJSONArray("data");
            List<DramaTopic> topics = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject topic = data.getJSONObject(i);
                topics.add(new DramaTopic(topic.optString("id", ""), topic.optString("name", ""), topic.optString("image", "")));
            }
            mainThreadHandler.post(() -> {
                // The fragment may have been detached while the request ran, so views are touched
                // only if it is still added.
                if (isAdded()) showTopics(topics);
            });
        } catch (Exception e) {
            mainThreadHandler.post(() -> {
                if (isAdded()) showParseError();
            });
        }
    }

    // ── UI Display ────────────────────────────────────────────────────────────

    private void openShows(DramaTopic topic) {
        Intent intent = new Intent(requireContext(), ShowsActivity.class);
        intent.putExtra("TOPIC_ID", topic.getId());
        intent.putExtra("TOPIC_NAME", topic.getName());
        startActivity(intent);
    }

    private void showTopics(List<DramaTopic> topics) {
        // An empty "data" array is shown as the error state rather than as an empty grid.
        if (topics.isEmpty()) {
            setUiState(UiState.ERROR);
        } else {
            // Each successful load creates a new adapter; tapping a topic opens ShowsActivity with
            // that topic's id and name.
            dramaAdapter = new DramaAdapter(topics, topic -> openShows(topic));
            recyclerView.setAdapter(dramaAdapter);
            setUiState(UiState.CONTENT);
        }
    }

    private void showLoadFailure() {
        setUiState(UiState.ERROR);
    }

    private void showLoadError() {
        setUiState(UiState.ERROR);
    }

    private void showParseError() {
        setUiState(UiState.ERROR);
    }

    private void setUiState(UiState state) {
        progressLayout.setVisibility(state == UiState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == UiState.CONTENT ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(state == UiState.ERROR ? View.VISIBLE : View.GONE);
    }

    // ── Ads ───────────────────────────────────────────────────────────────────

    private void loadIronSourceBanners() {
        // The SDK needs an activity, and the call is skipped while a banner load is pending or
        // already done.
        if (getActivity() == null || isIronSourceLoading || isIronSourceLoaded) return;

        // Initialisation finishes asynchronously; the banner is created only when
        // IronSourceInitListener reports completion.
        isIronSourceLoading = true;

        // Initialize IronSource
        IronSource.init(getActivity(), "YOUR_IRONSOURCE_APP_KEY", new IronSourceInitListener(this));
    }

    /**
     * Package-private so that IronSourceInitListener can call it; it must run on the UI thread
     * because it adds views.
     */
    final void executeIronSourceBannerLoad() {
        if (getActivity() == null) return;

        // An earlier banner is destroyed and removed from the frame, so the frame holds at most
        // one banner view.
        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
            ironsource_banner_1.removeAllViews();
        }

        isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
        if (isBanner1 != null && ironsource_banner_1 != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            ironsource_banner_1.addView(isBanner1, 0, layoutParams);

            // The listener is attached to the banner before it loads
            isBanner1.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    // Once a banner has loaded, later calls to loadIronSourceBanners do nothing
                    // until the view is destroyed.
                    isIronSourceLoading = false;
                    isIronSourceLoaded = true;
                }

                @Override
                public void onAdLoadFailed(IronSourceError ironSourceError) {
                    ironSourceError.getErrorMessage();
                    ironSourceError.getErrorCode();

                    // Only the loading flag is cleared, so a later call may try again; in the
                    // meantime the container is hidden.
                    isIronSourceLoading = false;

                    // Hide the banner container when the ad fails
                    if (bannerContainer != null) {
                        bannerContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {}

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {}

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {}

                @Override
                public void onAdLeftApplication(AdInfo adInfo) {}
            });
            IronSource.loadBanner(isBanner1);
        } else {
            // Creating the banner or finding the frame failed, so the loading flag is cleared to
            // allow a later attempt.
            isIronSourceLoading = false;
        }
    }

    private void onLoadBannerAd() {}

    // ── Other ─────────────────────────────────────────────────────────────────

    private void onPremiumChanged(Boolean isPremium) {
        // This only hides the container; if premium is turned off, the container is not shown
        // again and no banner is loaded here.
        this.isUserPremium = isPremium;
        if (isUserPremium && bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void applyParentPadding(FragmentHome parentFragment) {
        int height = parentFragment.getMeasuredAppBarHeight();
        // A height of zero or less means the app bar was not measured yet, so the padding is left
        // unchanged.
        if (height > 0) recyclerView.setPadding(0, height, 0, 0);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drama, container, false);
    }

    /**
     * The SDK is told about a pause before super.onPause and about a resume after super.onResume,
     * so it follows the activity lifecycle.
     */
    @Override public void onPause() { if (getActivity() != null) IronSource.onPause(getActivity()); super.onPause(); }
    @Override public void onResume() { super.onResume(); if (getActivity() != null) IronSource.onResume(getActivity()); }
}
