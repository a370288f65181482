/*
 * Runs the download dialog for a movie or episode, from choosing a server to handing a prepared
 * media item to the Media3 download machinery. The dialog's ViewFlipper shows page 0 for servers,
 * 1 for loading, 2 for options and 3 for errors. A server click calls attemptDownloadExtraction,
 * which starts a subtitle fetch alongside an ExtractionCoordinator request. Its
 * ServerExtractionCallback either takes HDbox's qualities directly or calls fetchHlsQualities,
 * whose HlsMasterPlaylistCallback parses the master playlist. Two flags, isHlsParseDone and
 * isApiSubtitlesDone, gate checkAndShowOptions, which opens the options page only when both are
 * set. The start button then builds headers and metadata and calls Media3's
 * DownloadHelper.prepare.
 */
package com.norrotec.rplayer.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.extractors.ExtractionCoordinator;
import com.norrotec.rplayer.extractors.HDboxExtractor;
import com.norrotec.rplayer.extractors.SubtitleFetcher;
import com.norrotec.rplayer.features.player.QualityAdapter;
import com.norrotec.rplayer.helpers.DialogUtils;
import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.models.HlsQuality;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The flow's state lives in fields shared with the callbacks in this package. OkHttp delivers its
 * callbacks on its own threads, so some of these fields are written off the main thread, and UI
 * work is always posted back through activity.runOnUiThread.
 */
public class DownloadHelper {

    private static String TAG = "DownloadHelper";

    /**
     * Serves as the Context for dialogs, strings, Glide, Media3 and the service, and as the route
     * back to the main thread.
     */
    final Activity activity;
    AlertDialog downloadDialog;


    /**
     * One client per helper, used here only to fetch master playlists.
     */
    final OkHttpClient httpClient;
    /**
     * Private preferences file "user_data"; this class reads only "default_subtitle_lang" from it.
     */
    private final SharedPreferences userData;

    // Audio selection state
    List<HlsAudioTrack> fetchedAudioTracks;
    /**
     * Set from the HLS audio dialog and used to label the audio row; resetState clears it for each
     * new dialog.
     */
    private HlsAudioTrack selectedAudioTrack = null;

    /**
     * Its getAvailableExtractors() order defines both the server rows and the meaning of
     * currentExtractorIndex.
     */
    final ExtractionCoordinator extractionCoordinator;
    private final SubtitleFetcher subtitleFetcher;
    final SubtitleDownloader subtitleDownloader;

    /**
     * Extractor subtitles followed by API subtitles, rebuilt by checkAndShowOptions once both
     * sources are done.
     */
    private List<SubtitleInfo> fetchedSubtitles;
    /**
     * Language key to subtitles. LinkedHashMap keeps keys in order of first appearance, so the
     * picker lists languages in that order.
     */
    private Map<String, List<SubtitleInfo>> groupedSubtitles;
    /**
     * Written by the extraction and playlist callbacks as well as the fallback; a non-empty list
     * is required before the options page opens.
     */
    List<HlsQuality> fetchedQualities;
    private HlsQuality selectedQuality;

    private TextView subtitleChoiceText;

    /**
     * Index into getAvailableExtractors(). ServerExtractionCallback advances it after each failure and
     * checks it against the list size before calling attemptDownloadExtraction again.
     */
    int currentExtractorIndex = 0;


    /**
     * Set once the user picks an HDbox dub. The payload then replaces the title as HDbox's search
     * id, so a new extraction targets that dub.
     */
    private String currentDubName = null;
    private String currentDubPayload = null;
    


    /**
     * Merged after extractorSubtitlesResult in checkAndShowOptions. The list is final and is
     * cleared in place, never replaced.
     */
    final List<SubtitleInfo> apiSubtitlesResult = new ArrayList<>();
    List<SubtitleInfo> extractorSubtitlesResult = new ArrayList<>();
    /**
     * isApiSubtitlesDone and isHlsParseDone are the two conditions checkAndShowOptions waits for.
     * isSubtitleFetchRunning keeps server retries from starting a second subtitle fetch.
     */
    boolean isApiSubtitlesDone = false;
    boolean isSubtitleFetchRunning = false;
    boolean isHlsParseDone = false;

    /**
     * Filled by setPreFetchedData. When the name matches the selected server and the URL is
     * non-empty, extraction is skipped. resetState does not touch these fields.
     */
    private String preFetchedServerName = null;
    private String preFetchedUrl = null;
    private String preFetchedReferer = null;
    private String preFetchedUserAgent = null;
    private List<SubtitleInfo> preFetchedSubtitles = null;

    /**
     * The live subtitle selection. The start button passes a copy of it, so later changes to the
     * picker do not alter a download that has already begun.
     */
    private final List<SubtitleInfo> subtitlesToDownload = new ArrayList<>();
    
    private String currentTargetYear = null;
    /**
     * currentMasterUrl is set only on the HDbox paths. When set, it is the URL handed to the
     * downloader instead of the chosen quality's URL.
     */
    String currentMasterUrl = null;
    String currentReferer = null;
    String currentUserAgent = null;
    private String currentCookie = null;
    private String currentBaseShowTitle = null;
    /**
     * Main-looper handler that holds at most one pending 15-second playlist timeout. It is
     * cancelled on reset and on dub change.
     */
    private final Handler hlsFallbackHandler = new Handler(Looper.getMainLooper());

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        this.httpClient = new OkHttpClient();
        this.extractionCoordinator = new ExtractionCoordinator(activity);
        this.subtitleFetcher = new SubtitleFetcher(activity, activity.getCacheDir());
        this.subtitleDownloader = new SubtitleDownloader(activity);
        SharedPreferences getSettingsKey = activity.getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        this.userData = getSettingsKey;
    }

    public void startMovieDownloadFlow(String tmdbId, String imdbId, String title, String artworkUrl,
                                      String year, String duration) {
        showDownloadDialog(title, tmdbId, imdbId, "movie", null, null, artworkUrl, duration, year);
    }

    public void startShowDownloadFlow(String tmdbId, String imdbId, String season, String episode,
                                      String showTitle, String showTitleAppended, String artworkUrl,
                                      String duration, String year) {
        // runOnUiThread runs inline on the main thread and queues in order elsewhere. Either way,
        // the dialog's resetState runs before the base title is stored, so the reset cannot wipe
        // it.
        showDownloadDialog(showTitleAppended, tmdbId, imdbId, "tv", season, episode, artworkUrl, duration, year);
        // Set after the dialog's reset, so HDbox searches the show's own title.
        activity.runOnUiThread(() -> currentBaseShowTitle = showTitle);
    }

    /**
     * Copies the static dub list so that the indexes in the dialog keep pointing at the same dubs.
     * With no dubs it does nothing.
     */
    private void showAudioSelectionDialog(String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        List<HDboxExtractor.DubInfo> dubs = new ArrayList<>(HDboxExtractor.availableDubs);
        if (dubs.isEmpty()) return;
        List<String> names = new ArrayList<>();
        for (HDboxExtractor.DubInfo dub : dubs) names.add(dub.name);
        DialogUtils.showCustomSelectionDialog(activity, activity.getString(R.string.subtitle_audio), names, currentDubName,
                (index, label) -> selectDubAndStart(dubs, season, episode, title, tmdbId, imdbId, artworkUrl, duration, index, label));
    }

    /**
     * Switches to the chosen dub and re-extracts. It stores the name and payload, forces a fresh
     * extraction, shows the loading page and drops the previous stream's qualities and pending
     * timeout before retrying the current server.
     */
    private void selectDubAndStart(List<HDboxExtractor.DubInfo> dubs, String season, String episode, String title, String tmdbId, String imdbId, String artworkUrl, String duration, int index, String label) {
        currentDubName = dubs.get(index).name;
        // Format: "DUB||subjectId||detailPath"
        HDboxExtractor.DubInfo selected = dubs.get(index);
        // For example, subjectId 42 and detailPath "a/b" give "DUB||42||a/b".
        currentDubPayload = "DUB||" + selected.subjectId + "||" + selected.detailPath;

        // Reset pre-fetched if any
        preFetchedServerName = null;
        // The pre-fetch shortcut requires both a matching name and a non-empty URL, so nulling
        // these two is enough to force real extraction.
        preFetchedUrl = null;

        ViewFlipper flipper = downloadDialog.findViewById(R.id.sheet_view_flipper);
        if (flipper != null) flipper.setDisplayedChild(1);
        
        isHlsParseDone = false;
        fetchedQualities = null;
        // Without this, a timeout armed for the old stream could post that stream's URL as the
        // only quality.
        hlsFallbackHandler.removeCallbacksAndMessages(null);

        // The type counts as "tv" only when both season and episode are non-null.
        String type = (season != null && episode != null) ? "tv" : "movie";
        attemptDownloadExtraction(title, tmdbId, imdbId, type, season, episode, artworkUrl, duration);
    }

    /**
     * Tries the extractor at currentExtractorIndex, which must be within getAvailableExtractors().
     * Matching pre-fetched data takes the shortcut. Otherwise it starts the subtitle fetch once
     * and asks the coordinator to extract, and ServerExtractionCallback either continues to
     * qualities or advances the index and calls back in here.
     */
    final void attemptDownloadExtraction(String title, String tmdbId, String imdbId, String type, String season, String episode, String artworkUrl, String duration) {
        List<ExtractionCoordinator.ExtractorDefinition> extractors = extractionCoordinator.getAvailableExtractors();
        ExtractionCoordinator.ExtractorDefinition currentExtractor = extractors.get(currentExtractorIndex);
        String serverName = currentExtractor.getName();

        if (preFetchedServerName != null && preFetchedServerName.equals(serverName) && preFetchedUrl != null && !preFetchedUrl.isEmpty()) {
            // The shortcut returns before the subtitle fetch starts. completeExtractionAttempt
            // therefore marks API subtitles done itself.
            activity.runOnUiThread(() -> completeExtractionAttempt(serverName, title, artworkUrl, tmdbId, imdbId, season, episode, duration));
            return;
        }

        // Fetch subtitles in parallel if not already running
        if (!isSubtitleFetchRunning && !isApiSubtitlesDone) {
            // The flag is set before the call, so a retry on the next server after a failure does
            // not start a second fetch.
            isSubtitleFetchRunning = true;
            fetchSubtitlesParallel(title, tmdbId, imdbId, season, episode, serverName, artworkUrl, duration);
        }

        // For shows, the plain series title set by startShowDownloadFlow is preferred over the
        // appended episode title that the dialog displays.
        String currentTitle = "tv".equals(type) && currentBaseShowTitle != null ? currentBaseShowTitle : title;
        String searchId;
        // HDbox is searched by title, or by the dub payload once a dub is chosen. Every other
        // server gets the tmdbId, for example "603".
        if ("HDbox".equals(serverName)) {
            searchId = currentDubPayload != null ? currentDubPayload : currentTitle;
        } else {
            searchId = tmdbId;
        }
        
        extractionCoordinator.extractSpecific(currentExtractor.index, searchId, type, season, episode, currentTargetYear,
                new ServerExtractionCallback(this, serverName, title, artworkUrl, tmdbId, imdbId, season, episode, duration, type));
    }

    /**
     * Stores the referer, user agent and cookie for startDownloads, then resolves the qualities. A
     * URL containing ".mp4" anywhere, including its query, goes straight to the single direct
     * entry. Otherwise the master playlist is fetched and a 15-second timer is armed, and
     * whichever path sets isHlsParseDone first decides the result.
     */
    final void fetchHlsQualities(String title, String masterUrl, String referer, String userAgent, String cookie, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        currentReferer = referer;
        currentUserAgent = userAgent;
        currentCookie = cookie;
        // A plain file has no variants to read.
        if (masterUrl.contains(".mp4")) {
            handleHlsFallback(title, artworkUrl, tmdbId, imdbId, season, episode, duration, masterUrl);
            return;
        }
        // The extractor's referer, user agent and cookie are replayed, since the host may require
        // them before it serves the playlist.
        Request.Builder request = new Request.Builder().url(masterUrl).header("Accept", "*/*");
        if (referer != null) request.header("Referer", referer);
        if (userAgent != null) request.header("User-Agent", userAgent);
        if (cookie != null) request.header("Cookie", cookie);
        httpClient.newCall(request.build()).enqueue(new HlsMasterPlaylistCallback(this, title, artworkUrl, tmdbId, imdbId, season, episode, duration, masterUrl));
        // A playlist that takes too long falls back to the direct entry while the dialog is open.
        hlsFallbackHandler.removeCallbacksAndMessages(null);
        // 15000 ms is 15 seconds. The retry checks isHlsParseDone and whether the dialog is
        // showing, so a playlist that has already parsed, or a closed dialog, makes it a no-op.
        hlsFallbackHandler.postDelayed(() -> retryHlsFallbackIfDialogOpen(title, artworkUrl, tmdbId, imdbId, season, episode, duration, masterUrl), 15000);
    }

    private void fetchSubtitlesParallel(String title, String tmdbId, String imdbId, String season, String episode, String serverName, String artworkUrl, String duration) {
        // Same rule as elsewhere: the type is "tv" only with both season and episode.
        String type = (season != null && episode != null) ? "tv" : "movie";
        subtitleFetcher.fetchSubtitles(tmdbId, imdbId, type, season, episode,
                new SubtitleFetchCallback(this, title, artworkUrl, tmdbId, imdbId, season, episode, duration));
    }



    /**
     * Called by every path that finishes a subtitle or quality step. Nothing happens until both
     * flags are true. Then it merges the subtitles, extractor results first, regroups them and
     * posts the options page. An empty quality list or a null title leaves the dialog on the
     * loading page.
     */
    final synchronized void checkAndShowOptions(String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        // Wait for BOTH the stream quality parsing AND all subtitle sources to finish
        if (isHlsParseDone && isApiSubtitlesDone) {
            this.fetchedSubtitles = new ArrayList<>();
            if (extractorSubtitlesResult != null) this.fetchedSubtitles.addAll(extractorSubtitlesResult);
            if (apiSubtitlesResult != null) this.fetchedSubtitles.addAll(apiSubtitlesResult);
            
            if (fetchedQualities != null && !fetchedQualities.isEmpty() && title != null) {
                groupSubtitles();
                activity.runOnUiThread(() -> showAdvancedDownloadOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration));
            }
        }
    }

    /**
     * Pre-fetched path. The pre-fetched subtitles stand in for both subtitle sources. HDbox's
     * static qualities are used when present, and otherwise the pre-fetched URL goes through the
     * normal playlist fetch.
     */
    private void completeExtractionAttempt(String serverName, String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        this.extractorSubtitlesResult = new ArrayList<>();
        if (preFetchedSubtitles != null) {
            this.extractorSubtitlesResult.addAll(preFetchedSubtitles);
        }
        // The API subtitle fetch is never started on this path, so without this flag
        // checkAndShowOptions would wait forever.
        isApiSubtitlesDone = true;
        isSubtitleFetchRunning = false;

        if ("HDbox".equals(serverName)) {
            java.util.List<HDboxExtractor.StreamQuality> availableQuals = HDboxExtractor.availableQualities;
            if (!availableQuals.isEmpty()) {
                fetchedQualities = new ArrayList<>();
                for (HDboxExtractor.StreamQuality q : availableQuals) {
                    // Each HDbox quality keeps its own resolution label and URL, with 0 as the
                    // middle field.
                    fetchedQualities.add(new HlsQuality(q.resolution, 0, q.url));
                }
                // For HDbox, currentMasterUrl is set, so startDownloads downloads this playlist
                // URL and passes the chosen quality to the prepare callback.
                currentMasterUrl = preFetchedUrl;
                currentReferer = preFetchedReferer;
                currentUserAgent = preFetchedUserAgent;
                isHlsParseDone = true;
                checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
                return;
            }
        }

        String cookie = null;
        try {
            // Reads the WebView cookie for the stream URL and falls back to the referer's. Any
            // failure leaves the cookie null, and the request simply goes without it.
            cookie = CookieManager.getInstance().getCookie(preFetchedUrl);
            if (cookie == null && preFetchedReferer != null) {
                cookie = CookieManager.getInstance().getCookie(preFetchedReferer);
            }
        } catch (Exception ignored) {}

        fetchHlsQualities(title, preFetchedUrl, preFetchedReferer, preFetchedUserAgent, cookie, artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

    /**
     * Target of the 15-second timer. It acts only while qualities are still missing and the user
     * still has the dialog open.
     */
    private void retryHlsFallbackIfDialogOpen(String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration, String masterUrl) {
        if (!isHlsParseDone && downloadDialog != null && downloadDialog.isShowing()) {
            handleHlsFallback(title, artworkUrl, tmdbId, imdbId, season, episode, duration, masterUrl);
        }
    }

    final void handleHlsFallback(String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration, String masterUrl) {
        // Checked here and again where the fallback's caller checks it, so a parse that finished
        // first is never overwritten by the direct entry.
        if (isHlsParseDone) return;
        activity.runOnUiThread(() -> useDirectStreamFallback(masterUrl, title, artworkUrl, tmdbId, imdbId, season, episode, duration));
    }

    /**
     * Offers the unparsed URL as the only quality, so the downloader works out the variants
     * itself. Sets the quality flag and runs the gate.
     */
    private void useDirectStreamFallback(String playlistUrl, String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        fetchedQualities = new ArrayList<>();
        fetchedQualities.add(new HlsQuality("Direct / Auto", 0, playlistUrl));
        isHlsParseDone = true;
        checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

    /**
     * Collects one entry per distinct NAME and LANGUAGE pair from audio renditions. Only lines
     * beginning exactly "#EXT-X-MEDIA:TYPE=AUDIO" count, so TYPE must be the first attribute. For
     * example, `#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en"` gives
     * ("English", "en").
     */
    final List<HlsAudioTrack> parseHlsAudioTracks(String masterPlaylist) {
        List<HlsAudioTrack> tracks = new ArrayList<>();
        String[] lines = masterPlaylist.split("\n");
        
        Pattern namePattern = Pattern.compile("NAME=\"([^\"]+)\"");
        Pattern languagePattern = Pattern.compile("LANGUAGE=\"([^\"]+)\"");

        for (String line : lines) {
            // Trimming also strips the "\r" left by CRLF playlists, since the split is on "\n"
            // only.
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA:TYPE=AUDIO")) {
                Matcher nameMatcher = namePattern.matcher(line);
                Matcher langMatcher = languagePattern.matcher(line);

                // A missing NAME becomes "Unknown" and a missing LANGUAGE becomes "", so
                // languageCode is never null here.
                String name = nameMatcher.find() ? nameMatcher.group(1) : "Unknown";
                String language = langMatcher.find() ? langMatcher.group(1) : "";

                boolean isDuplicate = false;
                for (HlsAudioTrack existing : tracks) {
                    if (existing.name.equals(name) && existing.languageCode.equals(language)) {
                        isDuplicate = true;
                        break;
                    }
                }
                // Renditions repeated across groups, such as the same language in two GROUP-IDs,
                // collapse into one entry.
                if (!isDuplicate) {
                    tracks.add(new HlsAudioTrack(name, language));
                }
            }
        }
        return tracks;
    }

    /**
     * Builds one quality per #EXT-X-STREAM-INF tag. The tag's URI is the next line that is neither
     * blank nor a comment. The RESOLUTION height becomes a friendly name, and the URI is resolved
     * against the playlist URL. The result is in reverse playlist order and may be empty.
     */
    final List<HlsQuality> parseHlsMasterPlaylist(String masterPlaylist, String masterUrl) {
        Pattern resPattern = Pattern.compile("RESOLUTION=(\\d+x\\d+)");
        List<HlsQuality> qualities = new ArrayList<>();
        String[] lines = masterPlaylist.split("\n");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // Look for the next non-empty line that doesn't start with #
                String url = null;
                for (int j = i + 1; j < lines.length; j++) {
                    String nextLine = lines[j].trim();
                    if (!nextLine.isEmpty() && !nextLine.startsWith("#")) {
                        url = nextLine;
                        break;
                    }
                }
                
                // A tag at the end of the file with no URI after it is skipped.
                if (url == null) continue;

                try {
                    Matcher matcher = resPattern.matcher(line);
                    // When RESOLUTION is absent the height becomes "?", which
                    // getFriendlyQualityName turns into the SD label through its
                    // NumberFormatException branch.
                    String resolution = matcher.find() ? matcher.group(1) : activity.getString(R.string.unknown_quality);
                    String height = resolution.contains("x") ? resolution.split("x")[1] : "?";
                    URL resolvedUrl = new URL(new URL(masterUrl), url);
                    qualities.add(new HlsQuality(getFriendlyQualityName(height), 0, resolvedUrl.toString()));
                } catch (Exception ignored) {}
            }
        }
        Collections.reverse(qualities);
        
        // An empty list is handled by the caller.
        return qualities;
    }

    /**
     * Maps a pixel height onto buckets. "1080" gives "1080p - FHD", "720" gives "720p - HD", "480"
     * gives "480p - SD" and "2160" gives "4K - UHD". Heights below 300 keep their number, so "240"
     * gives "240p". Input with no digits cannot be parsed and yields the SD string resource.
     */
    private String getFriendlyQualityName(String heightStr) {
        try {
            // Extract the numeric value if it contains characters like 'p'
            int height = Integer.parseInt(heightStr.replaceAll("[^0-9]", ""));
            if (height >= 2000) return "4K - UHD";
            if (height >= 1000) return "1080p - FHD";
            if (height >= 700) return "720p - HD";
            if (height >= 400) return "480p - SD";
            if (height >= 300) return "360p";
            return heightStr + "p";
        } catch (NumberFormatException e) {
            return activity.getString(R.string.sd_quality);
        }
    }

    private int extractHeightFromName(String name) {
        if (name == null) return 0;
        if (name.contains("4K")) return 2160;
        if (name.contains("1080")) return 1080;
        if (name.contains("720")) return 720;
        if (name.contains("480")) return 480;
        if (name.contains("360")) return 360;
        if (name.contains("240")) return 240;
        try {
            String digits = name.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) return Integer.parseInt(digits);
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Rebuilds the map on every call. The key is the language code, or the original display name
     * when the code is empty, or "Unknown" when both are blank.
     */
    private void groupSubtitles() {
        groupedSubtitles = new LinkedHashMap<>();
        if (fetchedSubtitles == null || fetchedSubtitles.isEmpty()) return;

        for (SubtitleInfo subtitle : fetchedSubtitles) {
            String langKey = subtitle.languageCode;
            if (langKey == null || langKey.isEmpty()) {
                langKey = subtitle.originalDisplayName;
            }
            if (langKey == null || langKey.trim().isEmpty()) langKey = "Unknown";

            if (!groupedSubtitles.containsKey(langKey)) {
                groupedSubtitles.put(langKey, new ArrayList<>());
            }
            groupedSubtitles.get(langKey).add(subtitle);
        }
    }

    /**
     * Runs on the main thread. It resets the per-flow state first, because the fields carry over
     * from any previous dialog. It then builds one row per extractor, and a click sets the index
     * and starts extraction from that server.
     */
    private void showDownloadDialog(String title, String tmdbId, String imdbId, String type, String season, String episode, String artworkUrl, String duration, String year) {
        activity.runOnUiThread(() -> {
            resetState();
            currentTargetYear = year;
            
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.bottom_sheet_download, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogView);
            downloadDialog = builder.create();
            // The transparent window background lets the bottom-sheet layout's own background show
            // instead of the default dialog frame.
            if (downloadDialog.getWindow() != null) downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ViewFlipper flipper = dialogView.findViewById(R.id.sheet_view_flipper);
            LinearLayout serverContainer = dialogView.findViewById(R.id.sheet_server_container);
            serverContainer.removeAllViews();

            List<ExtractionCoordinator.ExtractorDefinition> availableExtractors = extractionCoordinator.getAvailableExtractors();
            for (int i = 0; i < availableExtractors.size(); i++) {
                String serverName = availableExtractors.get(i).getName();
                View serverView = inflater.inflate(R.layout.item_download_server, serverContainer, false);
                ((TextView) serverView.findViewById(R.id.server_name)).setText(serverName);
                // Copies the loop index into an effectively final local so that each click
                // listener keeps its own row's index.
                int serverIndex = i;
                serverView.setOnClickListener(v -> {
                    flipper.setDisplayedChild(1);
                    // The index is set before the call because attemptDownloadExtraction reads the
                    // server from it.
                    currentExtractorIndex = serverIndex;
                    attemptDownloadExtraction(title, tmdbId, imdbId, type, season, episode, artworkUrl, duration);
                });
                serverContainer.addView(serverView);
            }
            flipper.setDisplayedChild(0);
            downloadDialog.show();
        });
    }

    final void showErrorState(String message) {
        activity.runOnUiThread(() -> {
            // A dismissed dialog shows nothing. Otherwise the message goes on page 3.
            if (downloadDialog != null && downloadDialog.isShowing()) {
                TextView errorText = downloadDialog.findViewById(R.id.sheet_error_text);
                ViewFlipper flipper = downloadDialog.findViewById(R.id.sheet_view_flipper);
                if (errorText != null) errorText.setText(message);
                if (flipper != null) flipper.setDisplayedChild(3);
            }
        });
    }

    /**
     * Options page (flipper child 2): the qualities, the subtitle languages and the audio choice.
     * The start button waits for a quality.
     */
    private void showAdvancedDownloadOptions(String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        // Work posted from earlier callbacks can arrive after the user closed the dialog. Leaving
        // here avoids touching a gone window.
        if (downloadDialog == null || !downloadDialog.isShowing()) return;
        ViewFlipper flipper = downloadDialog.findViewById(R.id.sheet_view_flipper);
        ((TextView) downloadDialog.findViewById(R.id.sheet_item_title)).setText(title);
        Glide.with(activity).load(artworkUrl).placeholder(R.drawable.no_backdrop).error(R.drawable.no_backdrop)
                .into((ImageView) downloadDialog.findViewById(R.id.sheet_item_poster));

        Button startButton = downloadDialog.findViewById(R.id.sheet_start_download_button);
        startButton.setEnabled(false);
        // Clearing the field stops a quality picked on an earlier options page from being used
        // with this page's list.
        selectedQuality = null;
        RecyclerView qualityList = downloadDialog.findViewById(R.id.sheet_quality_recyclerview);
        qualityList.setLayoutManager(new LinearLayoutManager(activity));
        // Taps go through the static onAdvancedQualityChosen, which stores the quality and enables
        // the start button.
        qualityList.setAdapter(new QualityAdapter(fetchedQualities, quality -> onAdvancedQualityChosen(this, startButton, quality)));

        subtitleChoiceText = downloadDialog.findViewById(R.id.sheet_subtitle_choice_text);
        // The preference default is applied first, and the label is then drawn from that
        // selection.
        initializeSubtitleSelection();
        updateSubtitleDisplay();
        downloadDialog.findViewById(R.id.sheet_subtitle_selection_row).setOnClickListener(v -> showSubtitleSelectionDialog());

        // HDbox offers its dubs; other servers the audio renditions of the playlist.
        boolean hasDubs = "HDbox".equals(extractionCoordinator.getAvailableExtractors().get(currentExtractorIndex).getName())
                && !HDboxExtractor.availableDubs.isEmpty();
        boolean hasAudioTracks = fetchedAudioTracks != null && !fetchedAudioTracks.isEmpty();
        View audioRow = downloadDialog.findViewById(R.id.sheet_audio_selection_row);
        // The row is hidden when there are neither dubs nor playlist audio tracks.
        audioRow.setVisibility(hasDubs || hasAudioTracks ? View.VISIBLE : View.GONE);
        TextView audioChoiceText = downloadDialog.findViewById(R.id.sheet_audio_choice_text);
        // When both exist, HDbox dubs take priority over playlist audio tracks.
        if (hasDubs) {
            // The label shows the first dub until one has been chosen.
            audioChoiceText.setText(currentDubName != null ? currentDubName : HDboxExtractor.availableDubs.get(0).name);
            audioRow.setOnClickListener(v -> showAudioSelectionDialog(title, artworkUrl, tmdbId, imdbId, season, episode, duration));
        } else if (hasAudioTracks) {
            audioChoiceText.setText(selectedAudioTrack != null ? selectedAudioTrack.name : fetchedAudioTracks.get(0).name);
            audioRow.setOnClickListener(v -> showHlsAudioSelectionDialog());
        }

        startButton.setOnClickListener(v -> {
            flipper.setDisplayedChild(1);
            // selectedQuality is non-null here, because the button is enabled only after a quality
            // tap.
            startDownloads(selectedQuality, new ArrayList<>(subtitlesToDownload), title, artworkUrl, tmdbId, imdbId, season, episode, duration);
        });
        flipper.setDisplayedChild(2);
    }

    /**
     * Static bridges used from lambdas, each forwarding to the instance.
     */
    public static void onAdvancedQualityChosen(DownloadHelper helper, Button startButton, HlsQuality quality) {
        helper.selectedQuality = quality;
        startButton.setEnabled(true);
    }

    public static void onSubtitleChosen(DownloadHelper helper, List<String> languageKeys, int index, String label) {
        helper.selectSubtitleLanguage(languageKeys, index, label);
    }

    public static void showErrorMessage(DownloadHelper helper, String message) {
        helper.showErrorState(message);
    }

    private void showHlsAudioSelectionDialog() {
        if (fetchedAudioTracks == null || fetchedAudioTracks.isEmpty()) return;
        List<String> names = new ArrayList<>();
        for (HlsAudioTrack track : fetchedAudioTracks) {
            // A label reads "English (en)" with a language code, or just "English" without one.
            names.add(track.languageCode.isEmpty() ? track.name : track.name + " (" + track.languageCode + ")");
        }
        DialogUtils.showCustomSelectionDialog(activity, activity.getString(R.string.subtitle_audio), names,
                selectedAudioTrack != null ? selectedAudioTrack.name : null, this::selectAudioTrack);
    }

    private void selectAudioTrack(int index, String label) {
        // The dialog index matches fetchedAudioTracks because the labels were built in list order.
        selectedAudioTrack = fetchedAudioTracks.get(index);
        if (downloadDialog != null) {
            TextView audioChoiceText = downloadDialog.findViewById(R.id.sheet_audio_choice_text);
            if (audioChoiceText != null) {
                audioChoiceText.setText(selectedAudioTrack.name);
            }
        }
    }

    /**
     * Supplies an already extracted stream for the shortcut in attemptDownloadExtraction. Null
     * subtitles become an empty list, so the shortcut's merge has a list to copy. The values
     * outlive resetState until they are replaced here or the URL is cleared by a dub change.
     */
    public void setPreFetchedData(String serverName, String url, String referer, String userAgent, List<SubtitleInfo> subtitles) {
        this.preFetchedServerName = serverName;
        this.preFetchedUrl = url;
        this.preFetchedReferer = referer;
        this.preFetchedUserAgent = userAgent;
        if (subtitles != null) {
            this.preFetchedSubtitles = new java.util.ArrayList<>(subtitles);
        } else {
            this.preFetchedSubtitles = new java.util.ArrayList<>();
        }
    }

    public void startDirectDownload(String url, String title, String referer, String userAgent) {
        // Same as the five-argument form with empty artwork.
        startDirectDownload(url, "", title, referer, userAgent);
    }

    public void startDirectDownload(String url, String artworkUri, String title, String referer, String userAgent) {
        activity.runOnUiThread(() -> runDirectDownload(url, artworkUri, title, referer, userAgent));
    }

    private void runDirectDownload(String url, String artworkUri, String title, String referer, String userAgent) {
        // The ID is derived from the current millisecond, so two direct downloads started in the
        // same millisecond would get the same ID.
        String directStableId = "direct_" + System.currentTimeMillis(); // Use a distinct ID
        // Any URL containing ".mp4" is treated as a progressive file, and everything else as HLS.
        String mimeType = url.contains(".mp4") ? "video/mp4" : "application/x-mpegURL";
        
        Bundle metadata = createVideoMetadata(title,
                (artworkUri != null && (artworkUri.startsWith("http://") || artworkUri.startsWith("https://"))) ? artworkUri : "", "", "", mimeType);
        if (referer != null) metadata.putString("referer", referer);
        if (userAgent != null) metadata.putString("user_agent", userAgent);

        // Build the media item for the download
        Uri uri = Uri.parse(url);
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();

        // Custom Request Options with Headers
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // "Mozilla/5.0" is used when no user agent was given.
        dataSourceFactory.setUserAgent(userAgent != null ? userAgent : "Mozilla/5.0");
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        if (referer != null) {
            dataSourceFactory.setDefaultRequestProperties(Collections.singletonMap("Referer", referer));
        }

        DefaultRenderersFactory holder = new DefaultRenderersFactory(activity);
        // The Media3 DownloadHelper is fully qualified because this class has the same simple
        // name. DirectDownloadPrepareCallback receives the ID, the metadata and the title once
        // preparation finishes.
        androidx.media3.exoplayer.offline.DownloadHelper.forMediaItem(activity, mediaItem, holder, dataSourceFactory)
                .prepare(new DirectDownloadPrepareCallback(DownloadHelper.this, directStableId, metadata, title));
    }

    /**
     * Builds the media item and the request headers from the current* fields saved during
     * extraction, then prepares it with Media3. The stable ID depends only on the title ids, for
     * example "show_603_s1_e2" or "movie_603", so re-downloading the same episode reuses its ID.
     */
    private void startDownloads(HlsQuality quality, List<SubtitleInfo> subtitles, String title, String artworkUrl, String tmdbId, String imdbId, String season, String episode, String duration) {
        String stableId = (season != null && episode != null) 
                ? "show_" + tmdbId + "_s" + season + "_e" + episode
                : "movie_" + tmdbId;
        
        // For HDbox the extractor's playlist URL is downloaded. For other servers it is the chosen
        // variant, or the direct entry's URL.
        String playlistUrl = currentMasterUrl != null ? currentMasterUrl : quality.playlistUrl;
        String mimeType = playlistUrl.contains(".mp4") ? "video/mp4" : "application/x-mpegURL";
        
        Bundle metadata = createVideoMetadata(title, 
                (artworkUrl != null && (artworkUrl.startsWith("http://") || artworkUrl.startsWith("https://"))) ? artworkUrl : "", imdbId, duration, mimeType);
        
        if (currentReferer != null) metadata.putString("referer", currentReferer);
        if (currentUserAgent != null) metadata.putString("user_agent", currentUserAgent);
        // The cookie goes only into the metadata. The request properties below carry just Accept,
        // Referer and Origin.
        if (currentCookie != null) metadata.putString("cookie", currentCookie);

        // Build the media item for the download
        Uri uri = Uri.parse(playlistUrl);
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();

        // Custom Request Options with Headers
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent(currentUserAgent);
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        if (currentReferer != null) {
            headers.put("Referer", currentReferer);
            try {
                Uri refererUri = Uri.parse(currentReferer);
                if (refererUri.getScheme() != null && refererUri.getHost() != null) {
                    headers.put("Origin", refererUri.getScheme() + "://" + refererUri.getHost());
                }
            } catch (Exception ignored) {}
        }
        dataSourceFactory.setDefaultRequestProperties(headers);

        DefaultRenderersFactory holder = new DefaultRenderersFactory(activity);
        // QualityDownloadPrepareCallback receives the MIME type, the chosen quality, the stable
        // ID, the metadata and the copied subtitle list.
        androidx.media3.exoplayer.offline.DownloadHelper.forMediaItem(activity, mediaItem, holder, dataSourceFactory)
                .prepare(new QualityDownloadPrepareCallback(DownloadHelper.this, mimeType, quality, stableId, metadata, subtitles));
    }

    /**
     * Serialises the bundle through a pooled Parcel. The Parcel is recycled only after marshall()
     * has copied the bytes out.
     */
    byte[] bundleToBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    void startService() {
        Intent intent = new Intent(activity, DownloadControlService.class);
        // Because the service is started as a foreground service, Android requires it to call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(activity, intent);
    }

    /**
     * Clears the per-flow state and cancels any pending playlist timeout. Pre-fetched data, the
     * saved referer, user agent and cookie, selectedQuality and subtitlesToDownload are left as
     * they are and are overwritten later in the flow.
     */
    private void resetState() {
        hlsFallbackHandler.removeCallbacksAndMessages(null);
        isApiSubtitlesDone = false;
        isSubtitleFetchRunning = false;
        isHlsParseDone = false;
        currentExtractorIndex = 0;
        currentMasterUrl = null;
        currentDubName = null;
        currentDubPayload = null;
        currentBaseShowTitle = null;
        currentTargetYear = null;
        apiSubtitlesResult.clear();
        extractorSubtitlesResult.clear();
        fetchedSubtitles = null;
        fetchedQualities = null;
        fetchedAudioTracks = null;
        selectedAudioTrack = null;
    }

    /**
     * Values stored under the keys "title", "artworkUri", "duration", "imdb_id" and "mime_type".
     * Callers add "referer", "user_agent" and "cookie" as needed.
     */
    private Bundle createVideoMetadata(String title, String artwork, String imdbId, String duration, String mimeType) {
        Bundle metadata = new Bundle();
        metadata.putString("title", title);
        metadata.putString("artworkUri", artwork);
        metadata.putString("duration", duration);
        metadata.putString("imdb_id", imdbId);
        metadata.putString("mime_type", mimeType);
        return metadata;
    }

    private void showSubtitleSelectionDialog() {
        // With no subtitles at all, a toast is shown instead of an empty picker.
        if (groupedSubtitles == null || fetchedSubtitles == null || fetchedSubtitles.isEmpty()) {
            Toast.makeText(activity, R.string.no_subtitles_found, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> languageKeys = new ArrayList<>(groupedSubtitles.keySet());
        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.download_subtitle_all));
        items.add(activity.getString(R.string.download_subtitle_none));
        for (String key : languageKeys) {
            // When LanguagesUtil has no name for the key, the raw key is shown.
            String name = LanguagesUtil.getLanguageNameFromCode(activity, key);
            items.add(name != null ? name : key);
        }
        DialogUtils.showCustomSelectionDialog(activity, activity.getString(R.string.download_select_subtitles), items,
                subtitleChoiceText != null ? subtitleChoiceText.getText().toString() : null,
                (index, label) -> onSubtitleChosen(this, languageKeys, index, label));
    }

    /**
     * Index 0 selects every subtitle, index 1 selects none, and index n ≥ 2 selects the group
     * languageKeys[n − 2]. For example, index 3 gives the second language.
     */
    private void selectSubtitleLanguage(List<String> languageKeys, int index, String label) {
        subtitlesToDownload.clear();
        if (index == 0) {
            subtitlesToDownload.addAll(fetchedSubtitles);
        } else if (index > 1) {
            // The first two entries are "all" and "none"
            String langKey = languageKeys.get(index - 2);
            if (groupedSubtitles.containsKey(langKey)) {
                subtitlesToDownload.addAll(groupedSubtitles.get(langKey));
            }
        }
        updateSubtitleDisplay();
    }

    /**
     * Preselects the group whose key equals the saved default code exactly. With no preference or
     * no such group, nothing is selected.
     */
    private void initializeSubtitleSelection() {
        subtitlesToDownload.clear();
        String defaultLangCode = userData.getString("default_subtitle_lang", null);
        if (defaultLangCode != null && groupedSubtitles != null && groupedSubtitles.containsKey(defaultLangCode)) {
            subtitlesToDownload.addAll(groupedSubtitles.get(defaultLangCode));
        }
    }

    /**
     * An empty selection shows "none", a selection as large as the full list shows "all", and
     * anything else shows the first subtitle's language name, or its display name when no name is
     * known. One language holding every subtitle therefore shows "all".
     */
    private void updateSubtitleDisplay() {
        if (subtitleChoiceText == null) return;
        if (subtitlesToDownload.isEmpty()) {
            subtitleChoiceText.setText(R.string.download_subtitle_none);
        } else if (fetchedSubtitles != null && !fetchedSubtitles.isEmpty() && subtitlesToDownload.size() == fetchedSubtitles.size()) {
            subtitleChoiceText.setText(R.string.download_subtitle_all);
        } else {
            String langCode = subtitlesToDownload.get(0).languageCode;
            String name = LanguagesUtil.getLanguageNameFromCode(activity, langCode);
            subtitleChoiceText.setText(name != null ? name : subtitlesToDownload.get(0).originalDisplayName);
        }
    }

    /**
     * One audio rendition from a master playlist. From the parser, name is never null and
     * languageCode is "" when absent.
     */
    public static class HlsAudioTrack {
        public final String name;
        public final String languageCode;

        public HlsAudioTrack(String name, String languageCode) {
            this.name = name;
            this.languageCode = languageCode;
        }
    }
}
