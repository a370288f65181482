/*
 * Serves search answers and generated cue files for three subtitle services; each handler reads
 * only the path or query, so the request method, body and headers change nothing here.
 */
package com.norrotec.rplayer.stub;

import static com.norrotec.rplayer.stub.LocalServer.obj;

import com.google.gson.JsonArray;
import com.norrotec.rplayer.stub.LocalServer.Reply;
import com.norrotec.rplayer.stub.StubData.Movie;
import com.norrotec.rplayer.stub.StubData.Season;
import com.norrotec.rplayer.stub.StubData.Show;

import java.util.Locale;
import java.util.Map;

/**
 * Part of the local replacement server (a stand-in): the three subtitle sources the app's SubtitleFetcher asks,
 * OpenSubtitles (/opensubtitles/search/[episode-E/]imdbid-N[/season-S]), SubDL (/subdl/api/v1/subtitles, files
 * under /subdl/dl/) and Wyzie (/wyzie/search), and the subtitle files they point at (/subs/...). Every title of
 * StubData has subtitles: OpenSubtitles in English, French and Spanish (SRT), SubDL in English and Arabic (SRT,
 * the Arabic cues 2.5 s late, so that auto-sync has something to mend) and Wyzie in English and German (VTT). The cues are
 * computed from the title, season and episode: the same timing in every language of a source.
 */
final class SubtitleRoutes {

    private SubtitleRoutes() {
    }

    /** SubDL's translations (all but English) start this much later than the other files. */
    static final long SUBDL_DELAY_MS = 2500;

    private static final String[] OPENSUBTITLES_LANGS = {"en", "fr", "es"};
    private static final String[] SUBDL_LANGS = {"en", "ar"};
    private static final String[] WYZIE_LANGS = {"en", "de"};

    static void register(LocalServer server) {
        String base = server.baseUrl();
        server.route("/opensubtitles/search/", (method, path, query, body) -> openSubtitles(base, path));
        server.route("/subdl/api/v1/subtitles", (method, path, query, body) -> subdl(query));
        server.route("/wyzie/search", (method, path, query, body) -> wyzie(base, query));
        server.route("/subdl/dl/", (method, path, query, body) -> file("subdl", path.substring("/subdl/dl/".length())));
        server.route("/subs/", (method, path, query, body) -> {
            String rest = path.substring("/subs/".length());
            int slash = rest.indexOf('/');
            return slash < 0 ? notFound() : file(rest.substring(0, slash), rest.substring(slash + 1));
        });
    }

    /** The system properties the app reads for the sources' addresses. */
    static void pointAppAt(String base) {
        System.setProperty("rplayer.opensubtitles_url", base + "opensubtitles/search");
        System.setProperty("rplayer.subdl_url", base + "subdl/api/v1/subtitles");
        System.setProperty("rplayer.subdl_download_url", base + "subdl/dl");
        System.setProperty("rplayer.wyzie_url", base + "wyzie/search");
    }

    // ------------------------------------------------------------------------------------------ searches

    private static Reply openSubtitles(String base, String path) {
        String imdb = null, season = null, episode = null;
        for (String part : path.substring("/opensubtitles/search/".length()).split("/")) {
            int dash = part.indexOf('-');
            if (dash < 0) continue;
            String key = part.substring(0, dash), value = part.substring(dash + 1);
            if (key.equals("imdbid")) imdb = "tt" + value;
            else if (key.equals("season")) season = value;
            else if (key.equals("episode")) episode = value;
        }
        JsonArray list = new JsonArray();
        String title = title(imdb, season, episode);
        if (title == null) return Reply.json(200, list);
        for (String lang : OPENSUBTITLES_LANGS) {
            // SubDownloadLink here names a plain UTF-8 .srt that /subs/ serves directly, whereas
            // the real OpenSubtitles REST search links gzip-compressed files.
            list.add(obj("SubDownloadLink", base + "subs/opensubtitles/" + key(imdb, season, episode) + "/" + lang + ".srt",
                    "ISO639", lang, "SubLanguageID", lang3(lang), "LanguageName", languageName(lang),
                    "SubFormat", "srt", "SubEncoding", "UTF-8", "MovieName", title));
        }
        return Reply.json(200, list);
    }

    private static Reply subdl(Map<String, String> q) {
        String key = q.getOrDefault("api_key", "").trim();
        if (key.isEmpty()) return Reply.json(200, obj("status", false, "error", "API key is required"));
        String id = q.containsKey("imdb_id") ? q.get("imdb_id") : q.get("tmdb_id");
        String season = q.get("season_number"), episode = q.get("episode_number");
        String title = title(id, season, episode);
        if (title == null) return Reply.json(200, obj("status", false, "error", "Can't find the movie or show"));
        JsonArray subs = new JsonArray();
        for (String lang : SUBDL_LANGS) {
            // The url is a bare path to an .srt that /subdl/dl/ returns as text, unlike SubDL,
            // whose subtitle urls name .zip archives fetched from its download host.
            subs.add(obj("url", "/" + key(id, season, episode) + "/" + lang + ".srt", "lang", lang.toUpperCase(Locale.ROOT),
                    "language", languageName(lang), "release_name", title, "season", season, "episode", episode));
        }
        return Reply.json(200, obj("status", true, "results", new Object[]{obj("name", title, "type", q.get("type"))},
                "subtitles", subs));
    }

    private static Reply wyzie(String base, Map<String, String> q) {
        if (q.getOrDefault("key", "").trim().isEmpty()) return Reply.json(401, obj("error", "An API key is required"));
        String id = q.get("id");
        String season = q.get("season"), episode = q.get("episode");
        JsonArray list = new JsonArray();
        if (title(id, season, episode) == null) return Reply.json(200, list);
        for (String lang : WYZIE_LANGS) {
            list.add(obj("id", key(id, season, episode) + "-" + lang, "url",
                    base + "subs/wyzie/" + key(id, season, episode) + "/" + lang + ".vtt",
                    "language", lang, "display", languageName(lang), "format", "vtt", "encoding", "UTF-8"));
        }
        return Reply.json(200, list);
    }

    // ------------------------------------------------------------------------------------------ files

    /** rest = {key}/{lang}.{srt|vtt}, key = m{id} or tv{id}-s{S}e{E} (ids: TMDB numbers). */
    private static Reply file(String source, String rest) {
        String[] parts = rest.split("/");
        if (parts.length != 2) return notFound();
        String key = parts[0], file = parts[1];
        int dot = file.lastIndexOf('.');
        if (dot < 0) return notFound();
        String lang = file.substring(0, dot), ext = file.substring(dot + 1);
        String title;
        if (key.startsWith("m")) {
            title = title(key.substring(1), null, null);
        } else if (key.startsWith("tv") && key.contains("-s") && key.contains("e")) {
            String id = key.substring(2, key.indexOf("-s"));
            String se = key.substring(key.indexOf("-s") + 2);
            title = title(id, se.substring(0, se.indexOf('e')), se.substring(se.indexOf('e') + 1));
        } else {
            title = null;
        }
        if (title == null || lines(lang) == null || !(ext.equals("srt") || ext.equals("vtt"))) return notFound();
        long delay = source.equals("subdl") && !lang.equals("en") ? SUBDL_DELAY_MS : 0;
        String text = cues(title, key.hashCode(), lang, delay, ext.equals("vtt"));
        return Reply.text(200, ext.equals("vtt") ? "text/vtt; charset=utf-8" : "application/x-subrip; charset=utf-8", text);
    }

    /**
     * 60 cues from 00:00:02: durations and gaps vary with the cue number and the title, so that a run of cues only
     * matches the same run in another file.
     */
    static String cues(String title, int seed, String lang, long delay, boolean vtt) {
        String[] lines = lines(lang);
        StringBuilder out = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
        long start = 2000 + delay;
        for (int i = 0; i < 60; i++) {
            int n = Math.abs(seed + i * 7919);
            long duration = 1200 + (n % 23) * 100;
            long gap = 300 + (n % 17) * 60;
            String text = i == 0 ? title : lines[i % lines.length];
            if (!vtt) out.append(i + 1).append('\n');
            out.append(time(start, vtt)).append(" --> ").append(time(start + duration, vtt)).append('\n')
                    .append(text).append("\n\n");
            start += duration + gap;
        }
        return out.toString();
    }

    private static String time(long ms, boolean vtt) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d%s%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60,
                vtt ? "." : ",", ms % 1000);
    }

    private static String[] lines(String lang) {
        switch (lang.toLowerCase(Locale.ROOT)) {
            case "en": return new String[]{"Where were you last night?", "We have to leave before dawn.",
                    "Nobody told me about the map.", "Keep your voice down.", "I heard it too.", "Then we go together."};
            case "fr": return new String[]{"Où étais-tu hier soir ?", "Nous devons partir avant l'aube.",
                    "Personne ne m'a parlé de la carte.", "Parle moins fort.", "Je l'ai entendu aussi.", "Alors on y va ensemble."};
            case "es": return new String[]{"¿Dónde estabas anoche?", "Tenemos que irnos antes del amanecer.",
                    "Nadie me habló del mapa.", "Baja la voz.", "Yo también lo oí.", "Entonces vamos juntos."};
            case "ar": return new String[]{"أين كنت الليلة الماضية؟", "يجب أن نغادر قبل الفجر.",
                    "لم يخبرني أحد عن الخريطة.", "اخفض صوتك.", "سمعته أنا أيضاً.", "إذن نذهب معاً."};
            case "de": return new String[]{"Wo warst du letzte Nacht?", "Wir müssen vor dem Morgengrauen los.",
                    "Niemand hat mir von der Karte erzählt.", "Sei leise.", "Ich habe es auch gehört.", "Dann gehen wir zusammen."};
            default: return null;
        }
    }

    // ------------------------------------------------------------------------------------------ titles

    /**
     * The title for an IMDb id (tt9NNNNNN movies, tt8NNNNNN shows, as the movie database stand-in gives them) or a
     * TMDB id, with " SxE" for an episode that the show has; null when there is none.
     */
    static String title(String id, String season, String episode) {
        if (id == null) return null;
        boolean imdb = id.startsWith("tt");
        int number;
        try {
            number = Integer.parseInt(imdb ? id.substring(3) : id);
        } catch (RuntimeException e) {
            return null;
        }
        boolean episodeAsked = season != null && !season.isEmpty() && episode != null && !episode.isEmpty();
        if (!imdb || id.startsWith("tt9")) {
            for (Movie m : StubData.MOVIES) if (m.id == number && !episodeAsked) return m.title;
        }
        if (!imdb || id.startsWith("tt8")) {
            for (Show s : StubData.SHOWS) {
                if (s.id != number || !episodeAsked) continue;
                try {
                    Season se = s.season(Integer.parseInt(season));
                    int e = Integer.parseInt(episode);
                    if (se != null && e >= 1 && e <= se.episodes) return s.name + " S" + season + "E" + episode;
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The file key: m{tmdb} or tv{tmdb}-s{S}e{E}. */
    private static String key(String id, String season, String episode) {
        int number = Integer.parseInt(id.startsWith("tt") ? id.substring(3) : id);
        boolean episodeAsked = season != null && !season.isEmpty() && episode != null && !episode.isEmpty();
        return episodeAsked ? "tv" + number + "-s" + season + "e" + episode : "m" + number;
    }

    private static String languageName(String lang) {
        return new Locale(lang).getDisplayLanguage(Locale.ENGLISH);
    }

    private static String lang3(String lang) {
        return new Locale(lang).getISO3Language();
    }

    private static Reply notFound() {
        return Reply.json(404, "{\"error\":\"not found\"}");
    }
}
