/*
 * Picks and plays one stream out of several servers for the player screen, in a mode chosen by the
 * intent's MediaType: live HLS URL lists, ready VOD URLs, drama episode targets resolved one at a
 * time, or VOD streams found by the extraction coordinator. initializeFromIntent resets subtitle
 * state and hands off to a setup method, which builds the server list, sets currentSourceIndex and
 * starts the first play or extraction. Extraction and subtitle results arrive asynchronously
 * through nested callback classes. These hop to the UI thread, record each source's URL, headers
 * and state, merge subtitles into cachedSubtitles by URL and report to ServerCallback.
 * currentSourceIndex is the shared selection: a result for any other index is stored but not
 * played. tryNextSource, switchServer and the selection dialog move that index and start the
 * chosen server.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.drama.DramaStreamExtractor;
import com.norrotec.rplayer.extractors.ExtractionCoordinator;
import com.norrotec.rplayer.extractors.MediaExtractor;
import com.norrotec.rplayer.extractors.SubtitleFetcher;
import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerServerHelper {

    /**
     * Receives every outcome of server handling. onPlaySource gets the stream URL, the headers to
     * send and the subtitles, which are null for live and ready VOD playback.
     */
    public interface ServerCallback {
        void onPlaySource(String url, String referer, String userAgent, List<SubtitleInfo> subtitles);

        void onSubtitlesUpdated(List<SubtitleInfo> subtitles);

        void onServerSwitching();

        void onServerNameChanged(String name);

        void onError(String message);
    }

    final Activity activity;
    private final PlayerUiController ui;
    final ServerCallback callback;

    private final ExtractionCoordinator extractionCoordinator;
    private final SubtitleFetcher subtitleFetcher;
    private final DramaStreamExtractor dramaStreamExtractor;

    /**
     * One entry per server in the VOD modes, at the same index as currentSourceIndex. In extractor
     * mode, position i also matches position i of getAvailableExtractors(). Live mode does not
     * build it.
     */
    ArrayList<StreamSource> streamSources;

    /**
     * Raw URLs and labels taken from the intent or from drama targets. In live mode these lists
     * are the server list itself and are played directly by index.
     */
    ArrayList<String> mediaUrls;
    ArrayList<String> mediaLabels;

    public PlayerServerHelper(Activity activity, PlayerUiController ui, ServerCallback callback) {
        this.activity = activity;
        this.ui = ui;
        this.callback = callback;

        this.extractionCoordinator = new ExtractionCoordinator(activity);
        this.subtitleFetcher = new SubtitleFetcher(activity, activity.getCacheDir());
        this.dramaStreamExtractor = new DramaStreamExtractor();
    }

    /**
     * Index of the server the user is on. Async callbacks compare their own index with it to
     * decide whether to play a result or only store it.
     */
    int currentSourceIndex = 0;

    /**
     * Null until a subtitle result or extractor subtitles arrive, then a list that only grows,
     * merged by URL. initializeFromIntent sets it back to null.
     */
    List<SubtitleInfo> cachedSubtitles;

    /**
     * Set while an extractor-based extraction is out, so a second startLazyExtraction returns at
     * once. ExtractionResultCallback clears it before posting its result, and updateTitle and
     * updateYear clear it before restarting.
     */
    boolean isExtracting = false;

    private String userAgent;
    private String referer;
    private String tmdbId;
    private String itemType;
    private String imdbId;
    private String season;
    private String episode;
    private String title;
    private String year;

    private boolean isLazyDramaVod = false;
    private String lazyEpisodeId;


    private boolean isLiveHls = false;

    /**
     * Entry point used by the selection dialog's click listener, which reaches the private
     * selectServer through it.
     */
    public static void onServerSelected(PlayerServerHelper helper, DialogInterface dialog, int index) {
        helper.selectServer(dialog, index);
    }

    // Handles a server picked in the selection dialog, then closes the dialog.
    private void selectServer(DialogInterface dialog, int index) {
        // Listeners are told of the switch before the index changes and before any new play or
        // extraction starts.
        callback.onServerSwitching();
        currentSourceIndex = index;
        if (isLiveHls) {
            callback.onServerNameChanged(getLiveServerName(index));
            playLiveUrl(index);
        } else if (isLazyDramaVod) {
            callback.onServerNameChanged(getVodServerName(index));
            StreamSource source = streamSources.get(index);
            // A source resolved earlier is replayed from its stored URL and headers, with no new
            // extraction.
            if (source.getState() == StreamSource.ExtractionState.SUCCESS) {
                callback.onPlaySource(source.getUrl(), source.getReferer(), source.getUserAgent(), cachedSubtitles);
            } else {
                startLazyDramaExtraction(index);
            }
        } else {
            callback.onServerNameChanged(getVodServerName(index));
            StreamSource source = streamSources.get(index);
            if (source.getState() == StreamSource.ExtractionState.SUCCESS) {
                callback.onPlaySource(source.getUrl(), source.getReferer(), source.getUserAgent(), cachedSubtitles);
            } else {
                startLazyExtraction(index);
            }
        }
        // The dialog closes only after the chosen server has been started or replayed.
        dialog.dismiss();
    }

    public void initializeFromIntent(Intent intent) {


        // Clears subtitle and pending state left from a previously played item, so its subtitles
        // do not attach to the new one.
        cachedSubtitles = null;
        isSubtitleFetchInProgress = false;
        pendingStreamResult = null;


        String mediaType = intent.getStringExtra("MediaType");
        // The mode flags are read later by every switching method, so they must be set before any
        // setup runs.
        isLiveHls = "LiveHls".equals(mediaType);

        isLazyDramaVod = "LazyDramaVod".equals(mediaType);


        // These request headers are used as-is for live URLs and for every ready VOD source.
        referer = intent.getStringExtra("Referer");
        userAgent = intent.getStringExtra("UserAgent");


        if (isLiveHls) {
            setupLiveHls(intent);
        } else if ("ReadyVod".equals(mediaType)) {
            setupReadyVod(intent);
        } else if (isLazyDramaVod) {
            setupLazyDramaVod(intent);
        } else if (!"offline".equals(mediaType)) {
            setupVod(intent);
        }
    }

    private void setupLazyDramaVod(Intent intent) {
        lazyEpisodeId = intent.getStringExtra("EpisodeId");
        mediaUrls = intent.getStringArrayListExtra("MediaUrls");
        mediaLabels = intent.getStringArrayListExtra("MediaLabels");

        // With no URLs supplied, the episode's targets are fetched first. DramaTargetsCallback
        // then fills the lists and continues setup.
        if (mediaUrls == null || mediaUrls.isEmpty()) {

            // The loading view stays up while the episode targets are fetched, because no server
            // exists yet to show.
            if (ui.loadingView != null)
                ui.loadingView.setVisibility(View.VISIBLE);
            dramaStreamExtractor.fetchTargets(lazyEpisodeId, new DramaTargetsCallback(this));
        } else {
            proceedSetupLazyDramaVod();
        }
    }

    final void proceedSetupLazyDramaVod() {
        // The list is rebuilt each time, so states from an earlier target set are discarded.
        streamSources = new ArrayList<>();


        for (int i = 0; i < mediaUrls.size(); i++) {

            // Missing labels fall back to a 1-based name. For example, three URLs with one label
            // give that label, then "Server 2" and "Server 3".
            String label = (mediaLabels != null && i < mediaLabels.size()) ? mediaLabels.get(i) : "Server " + (i + 1);
            StreamSource ss = new StreamSource(label);
            ss.setUrl(mediaUrls.get(i));
            // Sources start IDLE, so startLazyDramaExtraction resolves them instead of playing the
            // raw target URL.
            ss.setState(StreamSource.ExtractionState.IDLE);
            streamSources.add(ss);
        }


        currentSourceIndex = 0;
        callback.onServerNameChanged(getVodServerName(currentSourceIndex));


        // Drama playback always begins on the first target.
        startLazyDramaExtraction(currentSourceIndex);
    }

    /**
     * Falls back to the numbered resource string when the index is past the list. For example,
     * index 4 on a three-entry list gives item number 5.
     */
    private String getVodServerName(int index) {
        if (streamSources != null && index < streamSources.size())
            return streamSources.get(index).getDisplayName();
        return activity.getString(R.string.player_server_selection_item, index + 1);
    }

    private void setupLiveHls(Intent intent) {
        mediaUrls = intent.getStringArrayListExtra("MediaUrls");
        mediaLabels = intent.getStringArrayListExtra("MediaLabels");
        // An empty or missing list returns without any error or play, and getAvailableServerNames
        // then returns an empty list.
        if (mediaUrls == null || mediaUrls.isEmpty()) return;

        if (ui.liveContainer != null)
            ui.liveContainer.setVisibility(View.VISIBLE);

        currentSourceIndex = 0;
        callback.onServerNameChanged(getLiveServerName(currentSourceIndex));
        playLiveUrl(currentSourceIndex);
    }

    private void setupVod(Intent intent) {
        tmdbId = intent.getStringExtra("ItemId");
        itemType = intent.getStringExtra("ItemType");

        imdbId = intent.getStringExtra("ImdbId");
        season = intent.getStringExtra("Season");
        episode = intent.getStringExtra("Episode");
        title = intent.getStringExtra("Title");
        year = intent.getStringExtra("Year");
        // Optional name of the extractor to start on. It is matched exactly against display names,
        // and with no match the first extractor is used.
        String targetEngine = intent.getStringExtra("TargetServerName");

        streamSources = new ArrayList<>();
        // Sources are created in the coordinator's order and hold only a name. startLazyExtraction
        // later uses the same index to pick the extractor definition.
        for (ExtractionCoordinator.ExtractorDefinition def : extractionCoordinator.getAvailableExtractors()) {
            streamSources.add(new StreamSource(def.getName()));
        }

        int initSrv = 0;
        if (targetEngine != null) {
            for (int i = 0; i < streamSources.size(); i++) {
                if (targetEngine.equals(streamSources.get(i).getDisplayName())) {
                    initSrv = i;
                    break;
                }
            }
        }
        currentSourceIndex = initSrv;
        callback.onServerNameChanged(getVodServerName(currentSourceIndex));
        startLazyExtraction(currentSourceIndex);
    }

    private void setupReadyVod(Intent intent) {
        mediaUrls = intent.getStringArrayListExtra("MediaUrls");
        mediaLabels = intent.getStringArrayListExtra("MediaLabels");

        // With no URLs, this mode reports an error instead of falling back to extraction.
        if (mediaUrls == null || mediaUrls.isEmpty()) {
            callback.onError("No streaming URLs found.");
            return;
        }


        streamSources = new ArrayList<>();
        for (int i = 0; i < mediaUrls.size(); i++) {
            String label = (mediaLabels != null && i < mediaLabels.size()) ? mediaLabels.get(i) : "Server " + (i + 1);
            StreamSource ss = new StreamSource(label);
            ss.setUrl(mediaUrls.get(i));
            ss.setReferer(referer);
            ss.setUserAgent(userAgent);
            // Marked SUCCESS at once, so any selection plays the URL directly. Every source shares
            // the intent's referer and user agent.
            ss.setState(StreamSource.ExtractionState.SUCCESS);
            streamSources.add(ss);
        }

        currentSourceIndex = 0;
        callback.onServerNameChanged(getVodServerName(currentSourceIndex));
        StreamSource first = streamSources.get(currentSourceIndex);
        // Ready VOD starts with null subtitles, since no subtitle fetch runs in this mode.
        callback.onPlaySource(first.getUrl(), first.getReferer(), first.getUserAgent(), null);
    }

    private String getLiveServerName(int index) {
        // A null label at an index falls back to the numbered string, as does a short or missing
        // label list.
        if (mediaLabels != null && index < mediaLabels.size() && mediaLabels.get(index) != null)
            return mediaLabels.get(index);
        return activity.getString(R.string.player_server_selection_item, index + 1);
    }

    private void playLiveUrl(int index) {
        // Out-of-range indexes are ignored without telling the callback.
        if (index < 0 || index >= mediaUrls.size()) return;
        String url = mediaUrls.get(index);

        // Live streams use the intent-wide headers and never carry subtitles.
        callback.onPlaySource(url, referer, userAgent, null);
    }


    private void startLazyDramaExtraction(int index) {

        if (ui.loadingView != null)
            ui.loadingView.setVisibility(View.VISIBLE);
        ui.setLoadingStateText(activity.getString(R.string.vod_loading_servers));
        // Cleared so that an older resolved result is not played for this request.
        pendingStreamResult = null;

        StreamSource source = streamSources.get(index);
        // A target resolved earlier plays straight away, with whatever subtitles are cached.
        if (source.getState() == StreamSource.ExtractionState.SUCCESS) {
            callback.onPlaySource(source.getUrl(), source.getReferer(), source.getUserAgent(), cachedSubtitles);
            return;
        }

        // DramaSourceCallback receives the result. It marks the source and either plays it or
        // moves on to the next server.
        dramaStreamExtractor.resolveSingleTargetAsync(lazyEpisodeId, source.getUrl(), new DramaSourceCallback(this, source, index));
    }

    void startLazyExtraction(int index) {
        // An index outside the list is silently ignored.
        if (index < 0 || index >= streamSources.size()) return;
        StreamSource source = streamSources.get(index);
        // Depends on setupVod having built streamSources in extractor order, so the source and the
        // definition at one index belong together.
        ExtractionCoordinator.ExtractorDefinition def = extractionCoordinator.getAvailableExtractors().get(index);

        // HDbox looks up by title and year. A missing or "Loading..." title, or a missing or
        // "null" year, leaves the source IDLE and returns before isExtracting is set. updateTitle
        // and updateYear restart it once the value arrives.
        if ("HDbox".equals(def.getName())) {
            if (title == null || title.isEmpty() || title.equalsIgnoreCase("Loading...")) {
                source.setState(StreamSource.ExtractionState.IDLE);
                return;
            }
            if (year == null || year.isEmpty() || year.equals("null")) {
                source.setState(StreamSource.ExtractionState.IDLE);
                return;
            }
        }

        // Only one extraction runs at a time. A request made meanwhile is dropped, and
        // ExtractionResultCallback.startCurrentServer takes it up when the running one finishes.
        if (isExtracting) return;
        isExtracting = true;
        if (ui.loadingView != null)
            ui.loadingView.setVisibility(View.VISIBLE);
        ui.setLoadingStateText(activity.getString(R.string.vod_loading_servers));
        pendingStreamResult = null;


        // Subtitles are fetched alongside the stream. Passing false skips the fetch when one is
        // already out.
        triggerSubtitleFetch(false);


        // HDbox and StreamingCommunity look up by title, and every other extractor by tmdbId.
        // playMovieBoxDub places a language string in title, which then becomes the HDbox lookup.
        String lookupId;
        if ("HDbox".equals(def.getName()))
            lookupId = title;
        else if ("StreamingCommunity".equals(def.getName())) {
            lookupId = title;
        } else
            lookupId = tmdbId;

        // The callback keeps the index this extraction was started for, so a late result can be
        // told apart from the current server.
        extractionCoordinator.extractSpecific(def.index, lookupId, itemType, season, episode, year, new ExtractionResultCallback(this, index));
    }

    /**
     * showUi is true only when item details have loaded. It forces a new fetch and changes the
     * loading text only while the loading view is visible.
     */
    private void triggerSubtitleFetch(boolean showUi) {
        // The fetch after the details arrive carries the IMDb id, so it runs even while an earlier
        // one is still out.
        if (isSubtitleFetchInProgress && !showUi) return;
        isSubtitleFetchInProgress = true;
        if (showUi && ui.loadingView != null && ui.loadingView.getVisibility() == View.VISIBLE)
            ui.setLoadingStateText(activity.getString(R.string.vod_loading_subtitles));
        // Uses the ids as they stand now, so a fetch after updateImdbId includes the IMDb id.
        subtitleFetcher.fetchSubtitles(tmdbId, imdbId, itemType, season, episode, new SubtitleFetchCallback(this));
    }

    /**
     * A resolved source waiting to be played with subtitles. Only DramaSourceCallback sets it;
     * each new extraction start and each play clear it.
     */
    StreamSource pendingStreamResult;
    boolean isSubtitleFetchInProgress = false;

    /**
     * Plays with the subtitles cached at this moment, which may be null, and then clears the
     * pending source. Later subtitle callbacks therefore find nothing to play and send
     * onSubtitlesUpdated instead.
     */
    final void playPendingStreamWithSubs() {
        if (pendingStreamResult == null) return;
        callback.onPlaySource(pendingStreamResult.getUrl(), pendingStreamResult.getReferer(), pendingStreamResult.getUserAgent(), cachedSubtitles);
        pendingStreamResult = null;
    }

    /**
     * False when there is no list or the index is out of range, which includes live mode.
     */
    public boolean isCurrentServerMovieBox() {
        if (streamSources == null || currentSourceIndex < 0 || currentSourceIndex >= streamSources.size()) {
            return false;
        }
        return "HDbox".equals(streamSources.get(currentSourceIndex).getDisplayName());
    }

    /**
     * Replaces title with the language string and extracts the current server again. While another
     * extraction is running, the isExtracting guard drops the request.
     */
    public void playMovieBoxDub(String lang) {
        this.title = lang;
        callback.onServerSwitching();
        startLazyExtraction(currentSourceIndex);
    }

    /**
     * Runs a forced subtitle fetch once item details are known, even if the first fetch has not
     * returned.
     */
    public void notifyVodInfoLoaded() {
        triggerSubtitleFetch(true);
    }

    /**
     * Null or empty values are ignored, so an id that is already known is kept.
     */
    public void updateImdbId(String imdbId) {
        if (imdbId != null && !imdbId.isEmpty()) {
            this.imdbId = imdbId;
        }
    }

    /**
     * Only a change from a missing title to a real one restarts anything, and only if the current
     * source is HDbox and not yet resolved. isExtracting is cleared first so the guard does not
     * drop the restart. Example: "Loading..." then "Dune" restarts an IDLE HDbox source.
     */
    public void updateTitle(String title) {
        if (title == null || title.isEmpty() || title.equalsIgnoreCase("Loading...")) return;

        boolean oldWasMissing = (this.title == null || this.title.isEmpty() || this.title.equalsIgnoreCase("Loading..."));
        this.title = title;


        if (oldWasMissing && streamSources != null && currentSourceIndex >= 0 && currentSourceIndex < streamSources.size()) {
            StreamSource currentSrc = streamSources.get(currentSourceIndex);
            if ("HDbox".equals(currentSrc.getDisplayName()) && currentSrc.getState() != StreamSource.ExtractionState.SUCCESS) {
                isExtracting = false;
                startLazyExtraction(currentSourceIndex);
            }
        }
    }

    /**
     * Same restart rule as updateTitle. A previous year of "null" counts as missing, while the new
     * value is checked only for null and empty.
     */
    public void updateYear(String year) {
        if (year == null || year.isEmpty()) return;

        boolean oldWasMissing = (this.year == null || this.year.isEmpty() || "null".equals(this.year));
        this.year = year;


        if (oldWasMissing && streamSources != null && currentSourceIndex >= 0 && currentSourceIndex < streamSources.size()) {
            StreamSource currentSrc = streamSources.get(currentSourceIndex);
            if ("HDbox".equals(currentSrc.getDisplayName()) && currentSrc.getState() != StreamSource.ExtractionState.SUCCESS) {
                isExtracting = false;
                startLazyExtraction(currentSourceIndex);
            }
        }
    }

    /**
     * Live mode wraps around and always succeeds on a non-empty list: with three URLs, index 2
     * moves to 0. The VOD modes stop at the last server and return false, which leads callers to
     * report that all servers failed.
     */
    public boolean tryNextSource() {
        if (isLiveHls) {
            if (mediaUrls == null || mediaUrls.isEmpty()) return false;
            currentSourceIndex = (currentSourceIndex + 1) % mediaUrls.size();
            callback.onServerNameChanged(getLiveServerName(currentSourceIndex));
            playLiveUrl(currentSourceIndex);
            return true;
        } else if (isLazyDramaVod) {
            if (streamSources == null || currentSourceIndex >= streamSources.size() - 1) {
                return false;
            }
            currentSourceIndex++;
            callback.onServerNameChanged(getVodServerName(currentSourceIndex));
            startLazyDramaExtraction(currentSourceIndex);
            return true;
        } else {
            if (streamSources == null || currentSourceIndex >= streamSources.size() - 1) {
                return false;
            }
            currentSourceIndex++;
            callback.onServerNameChanged(getVodServerName(currentSourceIndex));
            startLazyExtraction(currentSourceIndex);
            return true;
        }
    }

    /**
     * Opens a single-choice list with the current server checked. Positions match source indexes
     * because the names come from getAvailableServerNames in index order.
     */
    public void showServerSelectionDialog() {
        List<String> names = getAvailableServerNames();
        if (names.isEmpty()) return;
        new AlertDialog.Builder(activity, R.style.CustomAlertDialogTheme)
                .setTitle(R.string.player_server_selection_title)
                .setSingleChoiceItems(names.toArray(new String[0]), currentSourceIndex,
                        (dialog, which) -> onServerSelected(this, dialog, which))
                .show();
    }

    /**
     * Finds the server by exact name, using the first match if names repeat. An unknown or null
     * name does nothing, and no switch event is sent.
     */
    public void switchServer(String serverName) {
        if (serverName == null) return;

        List<String> names = getAvailableServerNames();
        int index = -1;
        for (int i = 0; i < names.size(); i++) {
            if (serverName.equals(names.get(i))) {
                index = i;
                break;
            }
        }

        if (index == -1) return;
        callback.onServerSwitching();
        currentSourceIndex = index;

        if (isLiveHls) {
            callback.onServerNameChanged(getLiveServerName(currentSourceIndex));
            playLiveUrl(currentSourceIndex);
        } else {
            callback.onServerNameChanged(getVodServerName(currentSourceIndex));
            StreamSource ss = streamSources.get(currentSourceIndex);

            // HDbox is always reset and extracted again, even after a success, so a changed title
            // such as a dub language takes effect.
            if ("HDbox".equals(ss.getDisplayName())) {
                ss.setState(StreamSource.ExtractionState.IDLE);
                ss.setUrl(null);
                startLazyExtraction(currentSourceIndex);
                return;
            }

            // Other servers replay a stored result, or else start the extraction that fits the
            // mode.
            if (ss.getState() == StreamSource.ExtractionState.SUCCESS) {
                callback.onPlaySource(ss.getUrl(), ss.getReferer(), ss.getUserAgent(), cachedSubtitles);
            } else if (isLazyDramaVod) {
                startLazyDramaExtraction(currentSourceIndex);
            } else {
                startLazyExtraction(currentSourceIndex);
            }
        }
    }

    /**
     * Names are listed in index order, so a position in this list is the index passed back on
     * selection.
     */
    public List<String> getAvailableServerNames() {
        List<String> names = new ArrayList<>();
        if (isLiveHls) {
            if (mediaUrls != null) {
                for (int i = 0; i < mediaUrls.size(); i++) names.add(getLiveServerName(i));
            }
        } else {
            if (streamSources != null) {
                for (int i = 0; i < streamSources.size(); i++) names.add(getVodServerName(i));
            }
        }
        return names;
    }

    /**
     * Returns null when the index is out of range. In VOD modes it returns the display name with
     * no numbered fallback.
     */
    public String getCurrentServerName() {
        if (isLiveHls) {
            if (mediaUrls != null && currentSourceIndex >= 0 && currentSourceIndex < mediaUrls.size()) {
                return getLiveServerName(currentSourceIndex);
            }
            return null;
        }
        if (streamSources != null && currentSourceIndex >= 0 && currentSourceIndex < streamSources.size()) {
            return streamSources.get(currentSourceIndex).getDisplayName();
        }
        return null;
    }

    public StreamSource getCurrentStreamSource() {
        if (streamSources != null && currentSourceIndex >= 0 && currentSourceIndex < streamSources.size()) {
            return streamSources.get(currentSourceIndex);
        }
        return null;
    }

    public List<SubtitleInfo> getCachedSubtitles() {
        return cachedSubtitles;
    }

    /**
     * Stops all extractor work and the drama extractor, for example when the player closes.
     */
    public void cleanup() {
        if (extractionCoordinator != null) {
            extractionCoordinator.destroyAll();
        }
        if (dramaStreamExtractor != null) {
            dramaStreamExtractor.destroy();
        }
    }

    /**
     * Gets the target list for a drama episode. Both results are posted to the UI thread before
     * they touch helper state.
     */
    static class DramaTargetsCallback implements DramaStreamExtractor.TargetsCallback {
        final PlayerServerHelper owner;

        public DramaTargetsCallback(PlayerServerHelper helper) {
            this.owner = helper;
        }

        /**
         * These static methods give package code, such as the posted runnables, a way to reach the
         * private handlers.
         */
        public static void forwardError(DramaTargetsCallback target, String error) {
            target.handleError(error);
        }

        public static void forwardSuccess(DramaTargetsCallback target, List targets) {
            target.handleSuccess(targets);
        }

        /**
         * The error text is passed on unchanged, and no server list is built.
         */
        private void handleError(String msg) {
            this.owner.callback.onError(msg);
        }

        private void handleSuccess(List targets) {
            PlayerServerHelper helper = this.owner;
            // The targets are copied, and labels are always generated, so labels from the intent
            // are dropped. Two targets give "Server 1" and "Server 2".
            helper.mediaUrls = new ArrayList(targets);
            this.owner.mediaLabels = new ArrayList();
            for (int i = 0; i < targets.size(); i++) {
                this.owner.mediaLabels.add("Server " + (i + 1));
            }
            this.owner.proceedSetupLazyDramaVod();
        }

        @Override
        public void onError(String msg) {
            this.owner.activity.runOnUiThread(new PlayerCallbackRunnable(1, this, msg));
        }

        @Override
        public void onSuccess(List<String> targets) {
            this.owner.activity.runOnUiThread(new PlayerCallbackRunnable(0, this, targets));
        }
    }

    /**
     * Receives subtitle fetch results on a background path and posts them to the UI thread.
     */
    static class SubtitleFetchCallback implements SubtitleFetcher.SubtitleCallback {
        final PlayerServerHelper owner;

        public SubtitleFetchCallback(PlayerServerHelper helper) {
            this.owner = helper;
        }

        public static void forwardSubtitlesFailed(SubtitleFetchCallback target) {
            target.handleSubtitlesFailed();
        }

        public static void forwardSubtitlesLoaded(SubtitleFetchCallback target, List subtitles) {
            target.handleSubtitlesLoaded(subtitles);
        }

        /**
         * Even after a failure cachedSubtitles becomes an empty list rather than null. A waiting
         * stream then plays; otherwise the player gets the list as it stands.
         */
        private void handleSubtitlesFailed() {
            this.owner.isSubtitleFetchInProgress = false;
            if (this.owner.cachedSubtitles == null) {
                this.owner.cachedSubtitles = new ArrayList();
            }
            if (this.owner.pendingStreamResult != null) {
                this.owner.playPendingStreamWithSubs();
            } else {
                this.owner.callback.onSubtitlesUpdated(this.owner.cachedSubtitles);
            }
        }

        /**
         * Adds each result whose URL is not cached yet and skips entries with a null URL. Cached
         * A, B plus results B2, C, where B2 has B's URL, gives A, B, C.
         */
        private void handleSubtitlesLoaded(List subtitles) {
            this.owner.isSubtitleFetchInProgress = false;
            if (this.owner.cachedSubtitles == null) {
                this.owner.cachedSubtitles = new ArrayList();
            }
            if (subtitles != null) {
                for (Object obj : subtitles) {
                    SubtitleInfo info = (SubtitleInfo) obj;
                    if (!(info == null || info.url == null)) {
                        boolean exists = false;
                        Iterator it = this.owner.cachedSubtitles.iterator();
                        while (it.hasNext()) {
                            SubtitleInfo cached = (SubtitleInfo) it.next();
                            if (cached != null && info.url.equals(cached.url)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            this.owner.cachedSubtitles.add(info);
                        }
                    }
                }
            }
            if (this.owner.pendingStreamResult != null) {
                this.owner.playPendingStreamWithSubs();
            } else {
                this.owner.callback.onSubtitlesUpdated(this.owner.cachedSubtitles);
            }
        }

        @Override
        public void onSubtitlesFailed(Exception e) {
            // The exception is not passed on; only the fact of failure reaches the UI thread.
            this.owner.activity.runOnUiThread(new PlayerActionRunnable(this, 1));
        }

        @Override
        public void onSubtitlesLoaded(List<SubtitleInfo> subtitles) {
            this.owner.activity.runOnUiThread(new PlayerCallbackRunnable(2, this, subtitles));
        }
    }

    /**
     * Tied to the server index its extraction was started for.
     */
    static class ExtractionResultCallback implements MediaExtractor.Callback {
        final PlayerServerHelper owner;
        final int index;

        public ExtractionResultCallback(PlayerServerHelper helper, int index) {
            this.owner = helper;
            this.index = index;
        }

        public static void forwardFailure(ExtractionResultCallback target, int index) {
            target.handleFailure(index);
        }

        /**
         * Only a failure on the current server moves to the next one. An older failure marks its
         * source FAILED and starts the current server. When no server is left, one error is reported.
         */
        private void handleFailure(int index) {
            this.owner.pendingStreamResult = null;
            // Guards against an index past the current list.
            if (index < this.owner.streamSources.size()) {
                this.owner.streamSources.get(index).setState(StreamSource.ExtractionState.FAILED);
            }
            if (index != this.owner.currentSourceIndex) {
                startCurrentServer();
            } else if (!this.owner.tryNextSource()) {
                this.owner.callback.onError("All servers failed to load.");
            }
        }

        /**
         * A switch made while this extraction ran was dropped by isExtracting, so the current server
         * is started now, as switchServer would have.
         */
        private void startCurrentServer() {
            if (this.owner.getCurrentStreamSource().getState() != StreamSource.ExtractionState.SUCCESS) {
                this.owner.startLazyExtraction(this.owner.currentSourceIndex);
            }
        }

        @Override
        public void onFailure(String error) {
            // The flag is cleared on the calling thread before the UI post, so a start made from
            // UI code afterwards is not dropped.
            this.owner.isExtracting = false;
            this.owner.activity.runOnUiThread(new IntArgRunnable(this, this.index, 0));
        }

        @Override
        public void onSuccess(String streamUrl, String referer, String userAgent) {
            // Results without subtitles take the same path with a null list.
            onSuccess(streamUrl, referer, userAgent, null);
        }

        @Override
        public void onSuccess(String streamUrl, String referer, String userAgent, List<SubtitleInfo> subs) {
            this.owner.isExtracting = false;
            this.owner.activity.runOnUiThread(() -> {
                // The result is stored at its original index even if the user has moved on, so
                // picking that server later plays it from this record.
                StreamSource ss = this.owner.streamSources.get(this.index);
                ss.setUrl(streamUrl);
                ss.setReferer(referer);
                ss.setUserAgent(userAgent);
                ss.setState(StreamSource.ExtractionState.SUCCESS);
                // Extractor subtitles are merged into the cache by URL, with the same rule as
                // fetched subtitles.
                if (subs != null && !subs.isEmpty()) {
                    if (this.owner.cachedSubtitles == null) {
                        this.owner.cachedSubtitles = new ArrayList();
                    }
                    for (int i = 0; i < subs.size(); i++) {
                        try {
                            SubtitleInfo sub = subs.get(i);
                            if (sub != null && sub.url != null) {
                                boolean exists = false;
                                for (int j = 0; j < this.owner.cachedSubtitles.size(); j++) {
                                    SubtitleInfo cached = this.owner.cachedSubtitles.get(j);
                                    if (cached != null && sub.url.equals(cached.url)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    this.owner.cachedSubtitles.add(sub);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Plays only if this is still the current server; otherwise it starts the server
                // the user moved to.
                if (this.index == this.owner.currentSourceIndex) {
                    this.owner.callback.onPlaySource(streamUrl, referer, userAgent, this.owner.cachedSubtitles);
                } else {
                    startCurrentServer();
                }
            });
        }
    }

    /**
     * Result of resolving one drama target. It keeps the source object and its index from when the
     * request was made.
     */
    static class DramaSourceCallback implements DramaStreamExtractor.SingleExtractorCallback {
        final PlayerServerHelper owner;
        final StreamSource source;
        final int index;

        public DramaSourceCallback(PlayerServerHelper helper, StreamSource streamSource, int index) {
            this.owner = helper;
            this.source = streamSource;
            this.index = index;
        }

        public static void forwardSuccess(DramaSourceCallback target, StreamSource source, DramaStreamExtractor.ResolvedStream resolvedStream) {
            target.handleSuccess(source, resolvedStream);
        }

        /**
         * Referer and user agent are taken from the response headers. "User-Agent" wins over
         * "UserAgent", and missing keys leave the source's current values.
         */
        private void handleSuccess(StreamSource source, DramaStreamExtractor.ResolvedStream rs) {
            source.setUrl(rs.url);
            if (rs.headers != null) {
                if (rs.headers.containsKey("Referer")) {
                    source.setReferer(rs.headers.get("Referer"));
                }
                if (rs.headers.containsKey("User-Agent")) {
                    source.setUserAgent(rs.headers.get("User-Agent"));
                } else if (rs.headers.containsKey("UserAgent")) {
                    source.setUserAgent(rs.headers.get("UserAgent"));
                }
            }
            source.setState(StreamSource.ExtractionState.SUCCESS);
            // A result for a server the user has left is only stored, and selecting that server
            // later plays it from the stored URL.
            if (this.index != this.owner.currentSourceIndex) {
                return;
            }
            // Goes through the pending slot so that playback picks up the subtitles cached at this
            // moment.
            this.owner.pendingStreamResult = source;
            this.owner.playPendingStreamWithSubs();
        }

        @Override
        public void onError(String msg) {
            this.owner.activity.runOnUiThread(() -> {
                // Marks the target failed. Only a failure on the current server moves on, and when
                // no server is left the error is reported.
                this.source.setState(StreamSource.ExtractionState.FAILED);
                if (this.index == this.owner.currentSourceIndex && !this.owner.tryNextSource()) {
                    this.owner.callback.onError("All servers failed to load.");
                }
            });
        }

        @Override
        public void onSuccess(DramaStreamExtractor.ResolvedStream resolvedStream) {
            // Posts the resolved stream and its source to the UI thread.
            this.owner.activity.runOnUiThread(new SerializableArgRunnable(0, resolvedStream, this, this.source));
        }
    }
}
