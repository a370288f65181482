/*
 * Shows today's sports matches grouped by league. onCreateView wires the league adapter, pads the
 * list below the parent's app bar once that bar is measured, and starts the fetch on a new thread.
 * That thread posts today's date to the sports endpoint and groups the returned matches into
 * leagues by localized name. When notifications are enabled, it also schedules an alert for each
 * match. The grouped list, or a failure, is then posted back to the main thread. There,
 * applyLeagues or showEmptyState updates the views, and both do nothing if the fragment is no
 * longer attached.
 */
package com.norrotec.rplayer.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.TimeUtils;
import com.norrotec.rplayer.models.SportModel.League;
import com.norrotec.rplayer.models.SportModel.Match;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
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

public class SportsFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar lottie1;
    private LinearLayout layoutEmptyState;

    private SportsLeagueAdapter adapter;
    /**
     * The adapter holds this same list instance, so applyLeagues refills it in place rather than
     * replacing it.
     */
    private final List<League> leaguesList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragments_sports, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        this.lottie1 = (ProgressBar) view.findViewById(R.id.lottie1);
        this.layoutEmptyState = (LinearLayout) view.findViewById(R.id.layout_empty_state);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SportsLeagueAdapter(getContext(), leaguesList, match -> onMatchClicked(this, match));
        recyclerView.setAdapter(adapter);

        setupParentPadding(view);
        fetchTodayMatches();

        return view;
    }

    private void setupParentPadding(final View rootView) {
        // The parent's app bar only has a height after layout, so this checks on each global
        // layout pass. Once the bar's height is above zero, it uses that height as the list's top
        // padding and unregisters itself.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getParentFragment() instanceof FragmentHome && isAdded()) {
                    FragmentHome home = (FragmentHome) getParentFragment();
                    if (home.getView() != null) {
                        View appBar = home.getView().findViewById(R.id.app_bar_home);
                        if (appBar != null && appBar.getHeight() > 0) {
                            int topPadding = appBar.getHeight();
                            recyclerView.setPadding(0, topPadding, 0, 0);
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            }
        });
    }

    private void fetchTodayMatches() {
        lottie1.setVisibility(View.VISIBLE);
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Network I/O runs off the main thread, and the main-looper handler carries results back,
        // because views may only be touched on the main thread.
        new Thread(() -> runMatchFetch(this, uiHandler)).start();
    }

    public static void runMatchFetch(SportsFragment fragment, Handler handler) {
        fragment.loadMatchesInBackground(handler);
    }

    /**
     * The value may be a plain string or an object of per-language strings. For example,
     * {"en":"Cup","fr":"Coupe"} gives "Coupe" for "fr" and falls back to "Cup" for "de", or to
     * "Unknown" if there is no "en". A missing key or any other value type also gives "Unknown".
     */
    private String getLocalizedString(JSONObject obj, String key, String lang) {
        Object val = obj.opt(key);
        if (val instanceof JSONObject) {
            JSONObject jObj = (JSONObject) val;
            return jObj.has(lang) ? jObj.optString(lang) : jObj.optString("en", "Unknown");
        } else if (val instanceof String) {
            return (String) val;
        }
        return "Unknown";
    }

    public static void deliverLeagues(SportsFragment fragment, List<League> leagueList) {
        fragment.applyLeagues(leagueList);
    }

    public static void deliverFailure(SportsFragment fragment) {
        fragment.showEmptyState();
    }

    private void applyLeagues(List<League> finalLeagueList) {
        // The background fetch can finish after the fragment has been removed, so the update is
        // skipped in that case.
        if (!isAdded())
            return;
        leaguesList.clear();
        leaguesList.addAll(finalLeagueList);
        adapter.notifyDataSetChanged();
        lottie1.setVisibility(View.GONE);

        if (leaguesList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            layoutEmptyState.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutEmptyState.setVisibility(View.GONE);
        }
    }

    private void showEmptyState() {
        if (!isAdded())
            return;
        lottie1.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        layoutEmptyState.setVisibility(View.VISIBLE);
    }

    private void loadMatchesInBackground(Handler uiHandler) {
        try {
            // Formats the date as two-digit day, two-digit month and four-digit year joined by
            // underscores, in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy", Locale.US);
            String todayStr = sdf.format(new Date());

            String baseUrl = DomainHelper.getApiBaseUrlNative() + "get_sports_db.php";

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new SecurityInterceptor())
                    .addInterceptor(new FallbackDomainInterceptor())
                    .build();

            RequestBody body = RequestBody.create("{\"secret\":\"YOUR_API_SECRET\", \"date\":\"" + todayStr + "\"}", MediaType.parse("application/json; charset=utf-8"));
            Request req = new Request.Builder().url(baseUrl).post(body).build();

            try (Response response = client.newCall(req).execute()) {
                // Several conditions throw here: a non-2xx reply, a missing body, a missing data
                // object or a missing matches array. The outer catch turns each of these, like any
                // network or JSON error, into the empty state.
                if (!response.isSuccessful() || response.body() == null)
                    throw new Exception("API Error or no matches found for today");

                String result = response.body().string();

                JSONObject json = new JSONObject(result);
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj == null)
                    throw new Exception("Empty data");

                JSONArray matchesArray = dataObj.optJSONArray("matches");
                if (matchesArray == null)
                    throw new Exception("No matches array");

                // A LinkedHashMap keeps leagues in the order their first match appears in the
                // response.
                LinkedHashMap<String, League> leaguesMap = new LinkedHashMap<>();

                // If the fragment has detached during the request, getContext() returns null. The
                // resulting exception then takes the failure path, which does nothing while the
                // fragment is detached.
                SharedPreferences userPrefs = getContext().getSharedPreferences("user_data", Context.MODE_PRIVATE);
                boolean isSportsNotifEnabled = userPrefs.getBoolean("sports_notifications", true);
                String activeLang = userPrefs.getString("content_language_api_code", "en");

                for (int i = 0; i < matchesArray.length(); i++) {
                    JSONObject mObj = matchesArray.getJSONObject(i);

                    String leagueName = getLocalizedString(mObj, "league", activeLang);
                    // Matches with no usable league name are grouped under "Other".
                    if (leagueName.equals("Unknown"))
                        leagueName = "Other";

                    League league = leaguesMap.get(leagueName);
                    if (league == null) {
                        league = new League();
                        league.title = leagueName;
                        // The league logo comes only from the first match seen for that league.
                        league.logoUrl = mObj.optString("league_logo", "");
                        leaguesMap.put(leagueName, league);
                    }

                    Match match = new Match();
                    match.id = mObj.optString("id");

                    String title = getLocalizedString(mObj, "title", activeLang);
                    // Splits on one of the listed separator words surrounded by whitespace,
                    // ignoring case. "Home VS Away" gives "Home" and "Away". With several
                    // separators, the first and last pieces are used. A title with no separator
                    // becomes the home name, with an empty away name.
                    String[] parts = title.split("(?i)\\s+(vs|ضد|contre|contra)\\s+");
                    if (parts.length > 1) {
                        match.homeName = parts[0].trim();
                        match.awayName = parts[parts.length - 1].trim();
                    } else {
                        match.homeName = title.trim();
                        match.awayName = "";
                    }

                    match.homeImg = mObj.optString("team1_logo");
                    match.awayImg = mObj.optString("team2_logo");
                    // status holds the raw start_time string, which is the time value passed to
                    // the notification scheduler below.
                    match.status = mObj.optString("start_time");
                    match.result = "VS";

                    match.mappedChannels = new ArrayList<>();
                    JSONArray chArray = mObj.optJSONArray("channels");
                    if (chArray != null) {
                        for (int c = 0; c < chArray.length(); c++) {
                            match.mappedChannels.add(chArray.optString(c));
                        }
                    }

                    league.matches.add(match);
                    if (isSportsNotifEnabled) {
                        // Alerts are scheduled while parsing, before the UI receives the list. The
                        // title is rebuilt as "home vs away", so a title that wasn't split ends in
                        // " vs ".
                        TimeUtils.scheduleMatchNotification(getContext(), match.id, match.homeName + " vs " + match.awayName, match.status, match.mappedChannels, league.title);
                    }
                }

                // Copies the map's values into a plain list before handing it to the main thread.
                List<League> finalLeagueList = new ArrayList<>(leaguesMap.values());
                uiHandler.post(() -> deliverLeagues(this, finalLeagueList));
            }
        } catch (Exception e) {
            uiHandler.post(() -> deliverFailure(this));
        }
    }

    public static void onMatchClicked(SportsFragment fragment, Match match) {
        fragment.openMatch(match);
    }

    /**
     * Playback of a tapped match is delegated to SportsPlayerLauncher using the fragment's current
     * context.
     */
    private void openMatch(Match match) {
        SportsPlayerLauncher launcher = new SportsPlayerLauncher(getContext());
        launcher.launchMatch(match);
    }
}
