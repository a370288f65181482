/*
 * Loads the home screen content through ContentRepository and publishes it, a loading state and a
 * list of slider items as LiveData. The constructor starts the first load. On success the content
 * is stored and slider items are built from popular movies and shows that have backdrops. A
 * background thread then fetches today's sports matches over HTTP and posts them back to the main
 * thread, where they are placed ahead of the regular items before the slider list is published.
 * The slider therefore arrives after the SUCCESS state. openAllContent starts the full listing
 * screen for a section.
 */
package com.norrotec.rplayer.features.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.TimeUtils;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SliderItem;
import com.norrotec.rplayer.models.TvShow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeViewModel extends AndroidViewModel {

    /**
     * Caps only the movie and show items kept for the slider; sports matches are added on top with
     * no limit.
     */
    private static final int MAX_SLIDER_ITEMS = 7;
    private static String TMDB_IMAGE_BASE_URL = com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w1280";

    public enum UiState {
        LOADING, SUCCESS, ERROR
    }

    private final ContentRepository repository;

    /**
     * The mutable holders stay private; observers get the read-only LiveData fields below, which
     * point at the same objects.
     */
    private final MutableLiveData<UiState> _uiState =
            new MutableLiveData<>();
    private final MutableLiveData<ContentRepository.HomeContent> _homeContent =
            new MutableLiveData<>();
    private final MutableLiveData<List<SliderItem>> _sliderItems =
            new MutableLiveData<>();

    public final LiveData<UiState> uiState = _uiState;
    public final LiveData<ContentRepository.HomeContent> homeContent = _homeContent;
    public final LiveData<List<SliderItem>> sliderItems = _sliderItems;

    public HomeViewModel(Application application) {
        super(application);
        this.repository = new ContentRepository(application);
        // Loading starts as soon as the view model is built, so the first observer can already see
        // LOADING.
        loadHomeContent();
    }

    // ── Sports slider helpers ─────────────────────────────────────────────

    public static void mergeSliderItems(HomeViewModel viewModel, List<SliderItem> matches, List<SliderItem> baseSliderItems) {
        viewModel.doMergeSliderItems(matches, baseSliderItems);
    }

    public static void deliverSportsItems(HomeViewModel viewModel, Handler handler, List<SliderItem> baseSliderItems) {
        viewModel.doDeliverSportsItems(handler, baseSliderItems);
    }

    private void fetchAndPrependSportsToSlider(List<SliderItem> baseSliderItems) {
        // The Handler is bound to the main looper so results can be delivered where
        // LiveData.setValue is allowed. The network call itself runs on a new thread because
        // Android rejects network I/O on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> deliverSportsItems(this, handler, baseSliderItems)).start();
    }

    /**
     * Reads a field that is either a plain string or an object keyed by language code. For
     * {"en":"Cup","fr":"Coupe"}, lang "fr" gives "Coupe" and lang "de" falls back to "Cup". A
     * missing "en" in that case, or a missing or otherwise typed field, gives "Unknown".
     */
    private String getLocalizedString(JSONObject obj, String key, String lang) {
        Object val = obj.opt(key);
        if (val instanceof JSONObject) {
            JSONObject localeObj = (JSONObject) val;
            if (localeObj.has(lang))
                return localeObj.optString(lang);
            return localeObj.optString("en", "Unknown");
        } else if (val instanceof String) {
            return (String) val;
        }
        return "Unknown";
    }

    // Sports matches go first, followed by the regular slider items
    private void doMergeSliderItems(List<SliderItem> matches, List<SliderItem> baseSliderItems) {
        // Runs on the main thread through the handler, because setValue must not be called from a
        // background thread.
        List<SliderItem> finalSliderList = new ArrayList<>();
        finalSliderList.addAll(matches);
        finalSliderList.addAll(baseSliderItems);
        _sliderItems.setValue(finalSliderList);
    }

    private void doDeliverSportsItems(Handler handler, List<SliderItem> baseSliderItems) {
        // Declared outside the try blocks so matches parsed before any failure are still merged.
        // After a failure the slider gets either the base items alone or those plus a partial list
        // of matches.
        List<SliderItem> matches = new ArrayList<>();
        try {
            // Two-digit day and month with a four-digit year, joined by underscores, in ASCII
            // digits whatever the app's language.
            String todayDate = new SimpleDateFormat("dd_MM_yyyy", Locale.US).format(new Date());
            // The language code stored in the user_data preferences, defaulting to "en"; it only
            // selects the localized title and league names.
            String apiLang = getApplication()
                    .getSharedPreferences("user_data", Context.MODE_PRIVATE)
                    .getString("content_language_api_code", "en");

            // ── Native routing via DomainHelper ──
            String apiUrl = DomainHelper.getApiBaseUrlNative() + "get_sports_db.php";

            // Build OkHttp client with the security and fallback-domain interceptors
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new SecurityInterceptor())
                    .addInterceptor(new FallbackDomainInterceptor())
                    .build();

            // The date holds only digits and underscores, so plain concatenation yields valid JSON
            // without escaping.
            String jsonBody = "{\"secret\":\"YOUR_API_SECRET\", \"date\":\"" + todayDate + "\"}";
            RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json; charset=utf-8"));
            Request okRequest = new Request.Builder()
                    .url(apiUrl)
                    .post(body)
                    .build();

            // try-with-resources closes the response and its body whichever way the block exits; a
            // non-2xx response is skipped and leaves matches empty.
            try (Response okResp = okClient.newCall(okRequest).execute()) {
                if (okResp.isSuccessful() && okResp.body() != null) {
                    String responseBody = okResp.body().string();
                    JSONObject root = new JSONObject(responseBody);
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        JSONArray matchesArr = data.optJSONArray("matches");
                        if (matchesArr != null) {
                            for (int i = 0; i < matchesArr.length(); i++) {
                                // getJSONObject throws on an entry that is not an object, which
                                // ends the loop in the catch below while keeping the matches
                                // gathered so far.
                                JSONObject m = matchesArr.getJSONObject(i);
                                String title = getLocalizedString(m, "title", apiLang);
                                String backdrop = m.optString("background", "");
                                String startTime = m.optString("start_time", "");

                                // Matches without a background image are dropped, as are those
                                // TimeUtils reports as "ENDED"; every other status keeps the
                                // match.
                                if (!backdrop.trim().isEmpty()) {
                                    String dynamicStatus = TimeUtils.getDynamicMatchStatus(startTime);
                                    if ("ENDED".equals(dynamicStatus))
                                        continue;
                                    String eventId = m.optString("id");
                                    String leagueName = getLocalizedString(m, "league", apiLang);
                                    String leagueLogo = m.optString("league_logo", "");
                                    String t1Logo = m.optString("team1_logo", "");
                                    String t2Logo = m.optString("team2_logo", "");
                                    ArrayList<String> chList = new ArrayList<>();
                                    JSONArray chArray = m.optJSONArray("channels");
                                    if (chArray != null) {
                                        for (int c = 0; c < chArray.length(); c++) {
                                            // optString turns a non-string entry into its string
                                            // form instead of throwing.
                                            chList.add(chArray.optString(c));
                                        }
                                    }
                                    // Sports items carry the type "sport" plus league, start time,
                                    // channel list and team logos, unlike the four-argument movie
                                    // and show items.
                                    matches.add(new SliderItem(
                                            backdrop,
                                            title,
                                            eventId,
                                            "sport",
                                            leagueName,
                                            leagueLogo,
                                            startTime,
                                            chList,
                                            t1Logo,
                                            t2Logo
                                    ));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e1) {
            }
        } catch (Exception e2) {
        }

        // Posted whether or not the request succeeded, so the base items always reach the slider.
        handler.post(() -> doMergeSliderItems(matches, baseSliderItems));
    }

    /**
     * For example, 20 movies and 20 shows with backdrops give 40 items, which are shuffled into
     * random order before the first 7 are kept; with only 3 items, all 3 are kept. A null list
     * counts as empty, and items with a null or empty backdrop are skipped.
     */
    private void processSliderItems(ContentRepository.HomeContent homeContent) {
        List<SliderItem> sliderItems = new ArrayList<>();
        if (homeContent.popularMovies != null) {
            for (Movie movie : homeContent.popularMovies) {
                if (movie.getBackdropPath() != null && !movie.getBackdropPath().isEmpty()) {
                    sliderItems.add(new SliderItem(TMDB_IMAGE_BASE_URL + movie.getBackdropPath(), movie.getTitle(), String.valueOf(movie.getId()), "movie"));
                }
            }
        }
        if (homeContent.popularTvShows != null) {
            for (TvShow tvShow : homeContent.popularTvShows) {
                if (tvShow.getBackdropPath() != null && !tvShow.getBackdropPath().isEmpty()) {
                    sliderItems.add(new SliderItem(TMDB_IMAGE_BASE_URL + tvShow.getBackdropPath(), tvShow.getName(), String.valueOf(tvShow.getId()), "tv"));
                }
            }
        }
        Collections.shuffle(sliderItems);
        int limit = Math.min(sliderItems.size(), MAX_SLIDER_ITEMS);
        // A copy of the sublist is passed because the background thread keeps using it after this
        // method returns, while a subList view stays tied to the local list.
        fetchAndPrependSportsToSlider(new ArrayList<>(sliderItems.subList(0, limit)));
    }

    public void loadHomeContent() {
        // Blocks a second request while one is in flight. The first call passes because the state
        // starts as null, and a call after SUCCESS or ERROR starts a retry.
        if (_uiState.getValue() == UiState.LOADING)
            return;
        _uiState.setValue(UiState.LOADING);
        repository.fetchAllHomeContent(new ContentRepository.LoadDataCallback() {
            @Override
            public void onDataLoaded(ContentRepository.HomeContent data) {
                // Content is published before slider processing, and SUCCESS is set while the
                // sports request may still be running.
                _homeContent.setValue(data);
                processSliderItems(data);
                _uiState.setValue(UiState.SUCCESS);
            }

            @Override
            public void onDataLoadFailed(String error) {
                // The error text is not kept; only the state changes.
                _uiState.setValue(UiState.ERROR);
            }
        });
    }

    public void openAllContent(String type, String title, String endpoint) {
        Intent intent = new Intent(getApplication(), AllContentActivity.class);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.EXTRA_TYPE, type);
        intent.putExtra(Constants.EXTRA_TITLE, title);
        intent.putExtra(Constants.EXTRA_ENDPOINT, endpoint);
        getApplication().startActivity(intent);
    }
}
