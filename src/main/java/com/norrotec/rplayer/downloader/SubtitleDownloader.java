/*
 * Saves subtitle files under a Subtitles folder in external app storage, one subfolder per video,
 * and deletes them again. downloadSubtitlesForVideo only names the files and queues one task per
 * subtitle on a single-thread executor. The fetches therefore run one after another in list order,
 * off the caller's thread.
 */
package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.net.Uri;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SubtitleDownloader {
    private static String TAG = "SubtitleDownloader";

    private final ExecutorService executor;
    private final File subtitlesDir;
    private final OkHttpClient httpClient;

    public SubtitleDownloader(Context context) {
        // One worker, so subtitle fetches never overlap.
        this.executor = Executors.newSingleThreadExecutor();
        this.httpClient = new OkHttpClient();
        this.subtitlesDir = new File(context.getExternalFilesDir(null), "Subtitles");
        if (!subtitlesDir.exists()) {
            subtitlesDir.mkdirs();
        }
    }

    public void downloadSubtitlesForVideo(List<SubtitleInfo> subtitles, String videoId) {
        if (subtitles == null || subtitles.isEmpty() || videoId == null) return;

        // Uri.encode turns the id into one folder name, so slashes in it don't create nested
        // folders; deleteAllSubtitlesForVideo derives the same path.
        File videoSubtitleDir = new File(subtitlesDir, Uri.encode(videoId));
        if (!videoSubtitleDir.exists()) {
            videoSubtitleDir.mkdirs();
        }

        Map<String, Integer> nameCounter = new HashMap<>();

        for (SubtitleInfo subtitle : subtitles) {
            String langCode = subtitle.languageCode;
            // Entries without a language are skipped and don't advance any counter.
            if (langCode == null || langCode.isEmpty()) continue;

            // Numbers repeats per language: two en entries give en.srt and then en (2).srt.
            int counter = nameCounter.getOrDefault(langCode, 0) + 1;
            nameCounter.put(langCode, counter);

            String extension = ".srt";
            String url = subtitle.url;
            if (url != null) {
                String lowerUrl = url.toLowerCase(Locale.ROOT);
                // Matched anywhere in the URL, query included, and tested in this order; a URL
                // with none of them keeps .srt.
                if (lowerUrl.contains(".vtt")) extension = ".vtt";
                else if (lowerUrl.contains(".ssa")) extension = ".ssa";
                else if (lowerUrl.contains(".ass")) extension = ".ass";
            }

            String fileName = (counter == 1) ? (langCode + extension) : (langCode + " (" + counter + ")" + extension);
            File destFile = new File(videoSubtitleDir, fileName);

            // The file name is fixed before queuing, so tasks that run later still don't collide
            // on names.
            executor.submit(()-> runDownload(subtitle, destFile));
        }
    }

    private void runDownload(SubtitleInfo subtitle, File destFile) {
        downloadSingleSubtitle(subtitle, destFile);
    }

    private void downloadSingleSubtitle(SubtitleInfo subtitle, File destFile) {
        Request request = new Request.Builder().url(subtitle.url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A failed status or an empty body returns before the file is opened, so nothing is
            // written.
            if (!response.isSuccessful() || response.body() == null) return;
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A file cut off by a failure is not kept.
            destFile.delete();
        }
    }

    public void deleteAllSubtitlesForVideo(String videoId) {
        if (videoId == null || videoId.isEmpty()) return;
        File videoSubtitleDir = new File(subtitlesDir, Uri.encode(videoId));
        // Files are deleted before the folder because File.delete fails on a non-empty directory.
        if (videoSubtitleDir.exists() && videoSubtitleDir.isDirectory()) {
            File[] files = videoSubtitleDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            videoSubtitleDir.delete();
        }
    }
}
