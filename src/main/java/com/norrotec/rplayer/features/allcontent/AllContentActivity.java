/*
 * Shows one endpoint's items as a grid that loads more pages as the user scrolls. onCreate reads
 * the type, endpoint and title from the intent, builds the grid and requests page 1. The scroll
 * listener asks for the next page once the last item is on screen. The shared network listener
 * parses each reply, turns its results into title, id and poster maps and appends them through the
 * adapter. The fields isLoading, isLastPage and currentPage carry paging state between these
 * callbacks. Only page 1 switches between the loading, content and error views; later pages either
 * add items or show a toast on failure.
 */
package com.norrotec.rplayer.features.allcontent;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.RequestNetwork;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllContentActivity extends AppCompatActivity {

    private RecyclerView recyclerViewContent;
    private View errorContainer;
    private AllContentAdapter contentAdapter;
    private ImageView img_back;
    private Button btn_retry;
    private ProgressBar lottieLoading;

    private String baseUrl;
    private String itemType;

    /**
     * Passed by reference to the adapter, which appends to it, so clearing it here also empties
     * the grid's data.
     */
    private final List<Map<String, Object>> contentList = new ArrayList<>();
    private RequestNetwork requestNetwork;

    /**
     * Set before each request and cleared in the listener, so scrolling while a page is in flight
     * does not start a second request.
     */
    boolean isLoading = false;
    /**
     * Becomes true when a page returns no results; scrolling then requests nothing more until
     * retry resets it.
     */
    boolean isLastPage = false;
    /**
     * Raised by the scroll listener before its request and lowered again when a later page fails.
     */
    int currentPage = 1;

    /**
     * States of the first-page screen; updateUiForState shows only the view that matches.
     */
    public enum UiState {
        LOADING,
        CONTENT,
        ERROR
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_content);
        itemType = getIntent().getStringExtra(Constants.EXTRA_TYPE);
        baseUrl = getIntent().getStringExtra(Constants.EXTRA_ENDPOINT);
        initializeViews();
        TextView headerTitle = findViewById(R.id.header_title);
        headerTitle.setText(getIntent().getStringExtra(Constants.EXTRA_TITLE));
        setupRecyclerView();
        setupListeners();
        fetchPage(1);
    }

    private void initializeViews() {
        lottieLoading = findViewById(R.id.lottie_loading);
        recyclerViewContent = findViewById(R.id.recyclerview_content);
        img_back = findViewById(R.id.img_back);

        errorContainer = findViewById(R.id.container_error);
        // The retry button lives inside the error container
        btn_retry = errorContainer.findViewById(R.id.btnRetry);

        requestNetwork = new RequestNetwork(this);
    }

    private void setupRecyclerView() {
        contentAdapter = new AllContentAdapter(this, contentList, itemType);
        // The preference override or the system check chooses 6 columns on TV-like devices and 3
        // otherwise.
        int spanCount = isTvDevice() ? 6 : 3;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerViewContent.setLayoutManager(gridLayoutManager);
        recyclerViewContent.setAdapter(contentAdapter);
        recyclerViewContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // Fires once the last item is on screen: with first visible position 21, 9
                    // visible children and 30 items, 30 >= 30 triggers the next page. The other
                    // two checks skip an empty or not yet laid out grid, where
                    // findFirstVisibleItemPosition returns -1.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount > 0) {
                        // Incremented before the call so the listener's currentPage checks refer
                        // to the page in flight.
                        currentPage++;
                        fetchPage(currentPage);
                    }
                }
            }
        });
    }

    private final RequestNetwork.RequestListener networkListener = new RequestNetwork.RequestListener() {
        @Override
        public void onResponse(String tag, String response, HashMap<String, Object> responseHeaders) {
            // Moves to the UI thread because the handlers touch views and the paging fields.
            runOnUiThread(() -> {
                isLoading = false;
                try {
                    Type type = new TypeToken<Map<String, Object>>() {}.getType();
                    Map<String, Object> responseMap = new Gson().fromJson(response, type);

                    if (responseMap != null && responseMap.containsKey("results")) {
                        // A results value that is not a list throws ClassCastException, which is
                        // caught below as a processing error.
                        ArrayList<Map<String, Object>> results = (ArrayList<Map<String, Object>>) responseMap.get("results");
                        // A null or empty list ends paging; on page 1 there is nothing to show, so
                        // the error view appears instead.
                        if (results == null || results.isEmpty()) {
                            isLastPage = true;
                            if (currentPage == 1) {
                                updateUiForState(UiState.ERROR);
                            }
                        } else {
                            processPageResults(results);
                            if (currentPage == 1) {
                                updateUiForState(UiState.CONTENT);
                            }
                        }
                    } else {
                        handleFetchError("Invalid server response format.");
                    }
                } catch (JsonSyntaxException | ClassCastException e) {
                    handleFetchError("Error processing server response.");
                }
            });
        }

        @Override
        public void onErrorResponse(String tag, String message) {
            runOnUiThread(() -> {
                isLoading = false;
                handleFetchError(message);
            });
        }
    };

    /**
     * Copies only the fields the adapter binds, so each new map holds exactly title, id and
     * poster.
     */
    final void processPageResults(ArrayList<Map<String, Object>> results) {
        ArrayList<Map<String, Object>> newItems = new ArrayList<>();
        for (Map<String, Object> item : results) {
            Map<String, Object> data = new HashMap<>();
            // When the item has no title key the name is used, and "Unknown" when neither key
            // exists.
            data.put("title", item.getOrDefault("title", item.getOrDefault("name", "Unknown")));

            Object idObj = item.get("id");
            // Gson reads numbers in an untyped map as Double, so an id of 550 arrives as 550.0 and
            // longValue turns it into "550" rather than "550.0"; a missing id becomes "0".
            if (idObj instanceof Double) {
                data.put("id", String.valueOf(((Double)idObj).longValue()));
            } else if (idObj != null) {
                data.put("id", String.valueOf(idObj));
            } else {
                data.put("id", "0");
            }

            // Joins BuildConfig.IMAGE_URL, the size segment w500 and the item's path; a missing or
            // null path leaves poster null for the adapter to handle.
            String poster_path = item.containsKey("poster_path") && item.get("poster_path") != null
                    ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + item.get("poster_path")
                    : null;
            data.put("poster", poster_path);
            newItems.add(data);
        }
        if (contentAdapter != null) {
            contentAdapter.addItems(newItems);
        }
    }

    final void updateUiForState(UiState state) {
        // Only one of loader, list and error container is visible at a time
        lottieLoading.setVisibility(state == UiState.LOADING ? View.VISIBLE : View.GONE);
        recyclerViewContent.setVisibility(state == UiState.CONTENT ? View.VISIBLE : View.GONE);
        errorContainer.setVisibility(state == UiState.ERROR ? View.VISIBLE : View.GONE);
    }

    /**
     * On page 1 the whole screen switches to the error view; on later pages the loaded items stay
     * and only a toast reports the failure.
     */
    final void handleFetchError(String message) {
        if (currentPage == 1) {
            updateUiForState(UiState.ERROR);
        } else {
            // Steps back so the next scroll asks for the same page again.
            currentPage--;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupListeners() {
        img_back.setOnClickListener(v -> finish());
        // Clears the shared list and notifies the adapter, then restarts from page 1 with
        // isLastPage reset so scrolling loads again.
        btn_retry.setOnClickListener(v -> {
            contentList.clear();
            if (contentAdapter != null) {
                contentAdapter.notifyDataSetChanged();
            }
            currentPage = 1;
            isLastPage = false;
            fetchPage(1);
        });
    }

    /**
     * The "device_type_override" value in the "user_data" preferences wins when it is "tv" or
     * "phone"; any other value, "auto" by default, falls back to the television UI mode or the
     * leanback feature.
     */
    private boolean isTvDevice() {
        String override = getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("device_type_override", "auto");
        if ("tv".equals(override)) return true;
        if ("phone".equals(override)) return false;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature("android.software.leanback");
    }

    private void fetchPage(int pageNumber) {
        isLoading = true;
        // Only the first page replaces the screen with the loader; later pages load behind the
        // existing grid.
        if (pageNumber == 1) {
            updateUiForState(UiState.LOADING);
        }
        // The page number is joined with "&", so the endpoint must already carry a query string;
        // page 3, for example, appends "&page=3".
        String urlWithPage = baseUrl + "&page=" + pageNumber;
        requestNetwork.startRequestNetwork("GET", urlWithPage, "", networkListener);
    }
}
