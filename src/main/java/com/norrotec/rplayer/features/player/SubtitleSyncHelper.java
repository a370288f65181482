/*
 * Estimates a subtitle time offset by aligning a target subtitle file against one or more
 * reference files. calculateSync queues runSync on a single background thread. runSync reads each
 * file, parses SRT or SSA/ASS text into Cues, and compares windows of consecutive cues for
 * matching durations and a steady start-time difference. The first reference that yields a match
 * supplies the offset. The offset or the error is posted to the caller on the main thread, and the
 * scale is always 1.0.
 */
package com.norrotec.rplayer.features.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubtitleSyncHelper {
    private static String TAG = "SubtitleSyncHelper";
    /**
     * Used to post results back onto the main looper, so callbacks run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs sync jobs one at a time, in submission order.
     */
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Times are in milliseconds. dur is derived once as end - start; for example, start 62500 and
     * end 65000 give 2500.
     */
    public static class Cue {
        long dur;
        long end;
        long start;
        String text;

        public Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.dur = end - start;
            this.text = text;
        }
    }

    public interface SyncCallback {
        void onError(Exception e);

        void onSuccess(SyncResult syncResult);
    }

    /**
     * offset is in milliseconds; deliverSuccess always builds this with scale 1.0.
     */
    public static class SyncResult {
        public final long offset;
        public final double scale;

        public SyncResult(long offset, double scale) {
            this.offset = offset;
            this.scale = scale;
        }
    }

    /**
     * A candidate alignment: offset is the average start difference in ms and score is the summed
     * duration error, where lower is better. found is false for the starting placeholder, whose
     * score is Long.MAX_VALUE.
     */
    public static class Anchor {
        int clusterVotes = 0;
        boolean found;
        long offset;
        String refText;
        long score;
        String sourceUrl;
        String tarText;

        public Anchor(long offset, String refText, String tarText, boolean found, long score, String sourceUrl) {
            this.offset = offset;
            this.refText = refText;
            this.tarText = tarText;
            this.found = found;
            this.score = score;
            this.sourceUrl = sourceUrl;
        }
    }

    /**
     * One shared client for every HTTP download, following both plain redirects and HTTP-to-HTTPS
     * redirects.
     */
    private static final okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Public forwarders to the private delivery methods; they invoke the callback on whatever
     * thread calls them.
     */
    public static void notifySuccess(SyncCallback callback, long offset) {
        deliverSuccess(callback, offset);
    }

    public static void notifyError(SyncCallback callback, Exception e) {
        deliverError(callback, e);
    }

    /**
     * Returns at once, and the callback runs later on the main thread. userTime is a position in
     * ms on the reference timeline, and the search starts from it.
     */
    public static void calculateSync(List<String> referenceUrls, String targetUrl, long userTime, SyncCallback callback) {
        syncExecutor.submit(() -> runSync(targetUrl, userTime, referenceUrls, callback));
    }

    private static void runSync(String targetUrl, long userTime, List<String> referenceUrls, SyncCallback callback) {
        try {
            // A failure reading or parsing the target reaches the outer catch and ends as an error
            // to the callback.
            String tarContent = download(targetUrl);
            List<Cue> target = parseSubtitles(tarContent);
            // A target with fewer than 10 parsed cues is rejected; the same limit skips short
            // references below.
            if (target.size() < 10) throw new Exception("Target file too short for reliable sync.");

            Anchor bestAnchor = null;
            
            // WINDOW-SEQUENCE ENGINE
            // Try a large window (7), fall back to a smaller one (4)
            int[] windowSizes = {7, 4}; 
            
            // References are tried in list order. A reference that fails to download or parse is
            // skipped by the inner catch instead of aborting the whole sync.
            for (String refUrl : referenceUrls) {
                try {
                    String refContent = download(refUrl);
                    List<Cue> reference = parseSubtitles(refContent);
                    if (reference.size() < 10) continue;

                    for (int winSize : windowSizes) {
                        Anchor match = findBestMatch(reference, target, refUrl, userTime, winSize);
                        if (match.found) {
                            bestAnchor = match;
                            break; // Found a match with current window size
                        }
                    }
                    
                    // The first reference with a found anchor ends the search, so later references
                    // are never scored, even if one would score better.
                    if (bestAnchor != null && bestAnchor.found) break;
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            if (bestAnchor == null || !bestAnchor.found) {
                throw new Exception("Could not find a reliable match sequence in any reference for this scene.");
            }

            final long finalOffset = bestAnchor.offset;

            // Only the offset crosses to the main thread; deliverSuccess pairs it with scale 1.0.
            mainHandler.post(() -> notifySuccess(callback, finalOffset));

        } catch (Exception e) {
            e.getMessage();
            mainHandler.post(new PlayerCallbackRunnable(10, callback, e));
        }
    }

    /**
     * A string starting with "file:" is read as a file URI, and one starting with "/" as a plain
     * path, both decoded as UTF-8. Anything else is fetched with an HTTP GET, and a non-success
     * status or a missing body raises an IOException carrying the status code. try-with-resources
     * closes the source and the response.
     */
    private static String download(String urlStr) throws java.io.IOException {
        if (urlStr.startsWith("file:") || urlStr.startsWith("/")) {
            java.io.File file = urlStr.startsWith("/") ? new java.io.File(urlStr) : new java.io.File(java.net.URI.create(urlStr));
            try (okio.BufferedSource source = okio.Okio.buffer(okio.Okio.source(file))) {
                return source.readUtf8();
            }
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(urlStr).build();
        try (okhttp3.Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
    }

    private static Anchor findBestMatch(List<Cue> masterCues, List<Cue> targetCues, String sourceUrl, long userTime) {
        Anchor best = new Anchor(0, "None", "None", false, Long.MAX_VALUE, sourceUrl);
        long maxSearchTime = userTime + (10 * 60 * 1000);
        long minDurThresh = 500;
        // Fixed window of 7 cues: 250 ms anchor duration variance, 200 ms per cue, 500 ms in start-time delta
        long globalBestScore = Long.MAX_VALUE;

        for (int i = 0; i < masterCues.size(); i++) {
            Cue mm = masterCues.get(i);
            if (mm.start < userTime) continue;
            if (mm.start > maxSearchTime) break;
            if (mm.dur < minDurThresh) continue;

            for (int k = 0; k < targetCues.size(); k++) {
                Cue tt = targetCues.get(k);
                if (tt.dur < minDurThresh) continue;
                if (Math.abs(mm.dur - tt.dur) < 250) {
                    long anchorDelta = mm.start - tt.start;
                    long totalError = 0;
                    long totalSubDelta = 0;
                    boolean windowValid = true;

                    for (int j = 0; j < 7; j++) {
                        if (i + j >= masterCues.size() || k + j >= targetCues.size()) {
                            windowValid = false; break;
                        }
                        Cue ssciMaster = masterCues.get(i + j);
                        Cue sscTarget = targetCues.get(k + j);
                        long durDiff = Math.abs(ssciMaster.dur - sscTarget.dur);
                        long deltaDiff = ssciMaster.start - sscTarget.start;

                        if (durDiff > 200 || Math.abs(deltaDiff - anchorDelta) > 500) {
                            windowValid = false; break;
                        }
                        totalError += durDiff;
                        totalSubDelta += deltaDiff;
                    }

                    if (windowValid) {
                        long avgDelta = totalSubDelta / 7;
                        if (totalError < globalBestScore) {
                            globalBestScore = totalError;
                            best = new Anchor(avgDelta, mm.text, tt.text, true, totalError, sourceUrl);
                            // If we find a near-perfect match, don't waste time
                            if (totalError < 50) return best;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Scans reference cues that start within 10 minutes (600000 ms) after userTime; the early
     * break relies on masterCues being sorted by start. Each reference cue of at least 500 ms is
     * paired with every target cue of at least 500 ms whose duration differs by under 400 ms. The
     * windowSize cues from both positions must then keep each duration difference within 400 ms
     * and each start difference within 800 ms of the first pair's. Work grows with reference cues
     * times target cues times windowSize.
     */
    private static Anchor findBestMatch(List<Cue> masterCues, List<Cue> targetCues, String sourceUrl, long userTime, int windowSize) {
        Anchor best = new Anchor(0, "None", "None", false, Long.MAX_VALUE, sourceUrl);
        long maxSearchTime = userTime + (10 * 60 * 1000);
        long minDurThresh = 500;
        // Tolerances: 400 ms in duration and 800 ms in start-time delta
        long maxDurDiff = 400; 
        long maxDeltaDiff = 800;

        long globalBestScore = Long.MAX_VALUE;
        
        for (int i = 0; i < masterCues.size(); i++) {
            Cue mm = masterCues.get(i);
            if (mm.start < userTime) continue;
            if (mm.start > maxSearchTime) break;
            if (mm.dur < minDurThresh) continue;

            for (int k = 0; k < targetCues.size(); k++) {
                Cue tt = targetCues.get(k);
                if (tt.dur < minDurThresh) continue;
                if (Math.abs(mm.dur - tt.dur) < maxDurDiff) {
                    // Example: a reference cue at 120000 and a target cue at 118500 give
                    // anchorDelta 1500. A later pair whose difference is 2400 lies 900 away and
                    // fails the window.
                    long anchorDelta = mm.start - tt.start;
                    long totalError = 0;
                    long totalSubDelta = 0;
                    boolean windowValid = true;
                    
                    for (int j = 0; j < windowSize; j++) {
                        // A window that would run past the end of either list is rejected, so the
                        // last windowSize - 1 positions cannot start a window.
                        if (i + j >= masterCues.size() || k + j >= targetCues.size()) {
                            windowValid = false; break;
                        }
                        Cue ssciMaster = masterCues.get(i + j);
                        Cue sscTarget = targetCues.get(k + j);
                        long durDiff = Math.abs(ssciMaster.dur - sscTarget.dur);
                        long deltaDiff = ssciMaster.start - sscTarget.start;
                        
                        if (durDiff > maxDurDiff || Math.abs(deltaDiff - anchorDelta) > maxDeltaDiff) {
                            windowValid = false; break;
                        }
                        // totalError sums the duration differences and serves as the score;
                        // totalSubDelta sums the start differences for the average.
                        totalError += durDiff;
                        totalSubDelta += deltaDiff;
                    }

                    if (windowValid) {
                        // Integer division truncates: deltas of 1500, 1520, 1480 and 1503 total
                        // 6003 and give 1500 for a window of 4.
                        long avgDelta = totalSubDelta / windowSize;
                        // Only a strictly lower score replaces the best, so on a tie the earliest
                        // reference cue, then the earliest target cue, is kept.
                        if (totalError < globalBestScore) {
                            globalBestScore = totalError;
                            best = new Anchor(avgDelta, mm.text, tt.text, true, totalError, sourceUrl);
                            // If we find a near-perfect match, don't waste time
                            if (totalError < 50) return best; 
                        }
                    }
                }
            }
        }
        return best;
    }

    private static void deliverSuccess(SyncCallback callback, long offset) {
        callback.onSuccess(new SyncResult(offset, 1.0));
    }

    private static void deliverError(SyncCallback callback, Exception e) {
        callback.onError(e);
    }

    /**
     * Content containing an SSA/ASS section header is parsed as SSA, and anything else as SRT.
     */
    private static List<Cue> parseSubtitles(String rawContent) {
        if (rawContent.contains("[Script Info]") || rawContent.contains("[Events]")) {
            return parseSsa(rawContent);
        }
        return parseSrt(rawContent);
    }

    private static List<Cue> parseSrt(String rawContent) {
        List<Cue> cues = new ArrayList<>();
        // Blocks are separated by a blank line in either LF or CRLF form, and blocks of fewer than
        // three lines are skipped.
        String[] results = rawContent.split("\\n\\n|\\r\\n\\r\\n");
        for (String block : results) {
            String[] lines = block.split("\\n|\\r\\n");
            if (lines.length < 3) continue;
            // A purely numeric first line is taken as the cue index, with the timing line after
            // it. Remaining lines are joined with spaces, and a timing or number error drops just
            // that block.
            int startIdx = lines[0].trim().matches("\\d+") ? 1 : 0;
            if (startIdx >= lines.length) continue;
            String[] timeParts = lines[startIdx].split(" --> ");
            if (timeParts.length != 2) continue;
            StringBuilder sb = new StringBuilder();
            for (int i = startIdx + 1; i < lines.length; i++) sb.append(lines[i]).append(" ");
            try {
                cues.add(new Cue(parseTime(timeParts[0]), parseTime(timeParts[1]), sb.toString().trim()));
            } catch (Exception e) { }
        }
        return cues;
    }

    private static List<Cue> parseSsa(String rawContent) {
        List<Cue> cues = new ArrayList<>();
        // Lines before the exact [Events] header are ignored, and a Format line sets the column
        // positions. Dialogue lines seen before a Format line that defines start, end and text
        // columns are skipped.
        String[] lines = rawContent.split("\\r?\\n");
        boolean inEvents = false;
        int startIdx = -1, endIdx = -1, textIdx = -1;
        for (String line : lines) {
            line = line.trim();
            if (line.equals("[Events]")) { inEvents = true; continue; }
            if (!inEvents) continue;
            if (line.startsWith("Format:")) {
                String[] format = line.substring(7).split(",");
                for (int i = 0; i < format.length; i++) {
                    String field = format[i].trim().toLowerCase();
                    if (field.equals("start")) startIdx = i;
                    else if (field.equals("end")) endIdx = i;
                    else if (field.equals("text")) textIdx = i;
                }
            } else if (line.startsWith("Dialogue:") && startIdx != -1 && endIdx != -1 && textIdx != -1) {
                // Limiting the split to textIdx + 1 parts keeps commas inside the text. For
                // example, with Text as the tenth column the limit is 10, and everything after the
                // ninth comma stays in parts[9].
                String[] parts = line.substring(9).split(",", textIdx + 1);
                if (parts.length > textIdx) {
                    try {
                        long start = parseSsaTime(parts[startIdx].trim());
                        long end = parseSsaTime(parts[endIdx].trim());
                        // Brace override blocks are removed, and backslash-N and backslash-n line
                        // breaks become spaces. Cues left with no text are dropped.
                        String text = parts[textIdx].trim().replaceAll("\\{.*?\\}", "").replaceAll("\\\\N|\\\\n", " ");
                        if (!text.isEmpty()) cues.add(new Cue(start, end, text));
                    } catch (Exception e) { }
                }
            }
        }
        return cues;
    }

    /**
     * Parses H:MM:SS.cc into ms. A two-digit fraction is read as centiseconds and multiplied by
     * 10, while a three-digit one is taken as milliseconds. For example, 0:01:02.50 gives 60000 +
     * 2000 + 500 = 62500.
     */
    private static long parseSsaTime(String timeStr) {
        String[] parts = timeStr.split(":");
        String[] secondsAndCentis = parts[2].split("\\.");
        long hours = Long.parseLong(parts[0]);
        long minutes = Long.parseLong(parts[1]);
        long seconds = Long.parseLong(secondsAndCentis[0]);
        long centis = Long.parseLong(secondsAndCentis[1]);
        return (hours * 3600000) + (minutes * 60000) + (seconds * 1000) + (secondsAndCentis[1].length() == 3 ? centis : centis * 10);
    }

    /**
     * Parses SRT HH:MM:SS,mmm into ms, accepting a dot as well as a comma. For example,
     * 00:01:02,500 gives 60000 + 2000 + 500 = 62500; the fraction is added as milliseconds.
     */
    private static long parseTime(String timeStr) {
        String[] parts = timeStr.trim().replace(",", ".").split(":");
        String[] secondsAndMillis = parts[2].split("\\.");
        long hours = Long.parseLong(parts[0]);
        long minutes = Long.parseLong(parts[1]);
        long seconds = Long.parseLong(secondsAndMillis[0]);
        long millis = Long.parseLong(secondsAndMillis[1]);
        return (hours * 3600000) + (minutes * 60000) + (seconds * 1000) + millis;
    }
}
