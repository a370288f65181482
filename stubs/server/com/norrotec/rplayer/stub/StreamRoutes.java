package com.norrotec.rplayer.stub;

import static com.norrotec.rplayer.stub.LocalServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrotec.rplayer.stub.LocalServer.Reply;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the local replacement server (a stand-in): the stream sites the player's extraction servers ask, and the
 * short HLS streams they hand out, all for the titles of StubData.
 * <ul>
 * <li>Embed sites streams/{vixsrc|vidlink|videasy|vidzee}/movie/{id} and .../tv/{id}/{season}/{episode}: a page that
 * names the stream's master playlist. VixSrc carries every show but only the movies released before 2021; the
 * others every released title. An unknown, unreleased or missing title (or episode) is a 404 page.</li>
 * <li>HDbox API streams/hdbox/api: token (a fresh one each time; the app sends it back as a Bearer header),
 * subject/search (POST, by title and type), detail?detailPath= (the subject and its dubs: the original language and
 * one dub).</li>
 * <li>HDbox play host streams/hdbox/play: wefeed-h5api-bff/subject/play (one stream per quality, 1080 and 720, for
 * the subject, season and episode asked) and subject/caption (one English subtitle).</li>
 * <li>HLS streams/hls/{key}/master.m3u8 (two video qualities, two audio tracks), its media playlists
 * (v720/v360/a_{lang}.m3u8, six 10 s segments) and their {playlist}_seg{n}.aac; streams/hls/{key}/q{height}.m3u8 is a single-quality
 * playlist (HDbox's per-quality streams). Segments are packed audio, made by DramaRoutes.adts.</li>
 * </ul>
 * LocalServer.start registers it and points the app's extractors at it (register sets their system properties).
 */
final class StreamRoutes {

    private static final int SEGMENTS = 6;
    private static final int SEGMENT_SECONDS = 10;

    private final String base;

    private StreamRoutes(String base) {
        this.base = base;
    }

    static void register(LocalServer server) {
        String base = server.baseUrl();
        StreamRoutes routes = new StreamRoutes(base);
        for (String site : new String[]{"vixsrc", "vidlink", "videasy", "vidzee"}) {
            server.route("/streams/" + site + "/", (method, path, query, body) -> routes.embed(site, path));
            System.setProperty("rplayer." + site + "_url", base + "streams/" + site);
        }
        server.route("/streams/hdbox/api/", (method, path, query, body) -> routes.hdboxApi(path, query, body));
        server.route("/streams/hdbox/play/", (method, path, query, body) -> routes.hdboxPlay(path, query));
        server.route("/streams/hls/", (method, path, query, body) -> routes.hls(path));
        server.route("/streams/subs/", (method, path, query, body) -> srt(path));
        System.setProperty("rplayer.hdbox_api", base + "streams/hdbox/api");
        System.setProperty("rplayer.hdbox_play_host", base + "streams/hdbox/play");
    }

    // ------------------------------------------------------------------------------------------------ titles

    /** A title of the data set: a movie, or an episode of a show; null when it doesn't exist or isn't out yet. */
    private static String titleKey(String type, String id, String season, String episode) {
        LocalDate today = LocalDate.now();
        try {
            if ("movie".equals(type)) {
                StubData.Movie m = StubData.movie(Integer.parseInt(id));
                return m != null && !m.releaseDate().isAfter(today) ? "m" + m.id : null;
            }
            StubData.Show s = StubData.show(Integer.parseInt(id));
            if (s == null) return null;
            int sn = Integer.parseInt(season), en = Integer.parseInt(episode);
            StubData.Season se = s.season(sn);
            if (se == null || en < 1 || en > se.episodes || se.airDate(en).isAfter(today)) return null;
            return "s" + s.id + "-" + sn + "-" + en;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int releaseYear(String key) {
        return StubData.movie(Integer.parseInt(key.substring(1))).releaseDate().getYear();
    }

    // ------------------------------------------------------------------------------------------------ embed sites

    private Reply embed(String site, String path) {
        String[] parts = path.substring(("/streams/" + site + "/").length()).split("/");
        String key = null;
        if (parts.length == 2 && parts[0].equals("movie")) key = titleKey("movie", parts[1], null, null);
        if (parts.length == 4 && parts[0].equals("tv")) key = titleKey("tv", parts[1], parts[2], parts[3]);
        if (key != null && site.equals("vixsrc") && key.startsWith("m") && releaseYear(key) >= 2021) key = null;
        if (key == null) return Reply.text(404, "text/html", "<html><body>Not found</body></html>");
        String stream = base + "streams/hls/" + site + "-" + key + "/master.m3u8";
        return Reply.text(200, "text/html", "<html><body><div id=\"player\"></div><script>\n"
                + "var config = {\"file\": \"" + stream.replace("/", "\\/") + "\", \"site\": \"" + site + "\"};\n"
                + "</script></body></html>");
    }

    // ------------------------------------------------------------------------------------------------ HDbox

    private Reply hdboxApi(String path, Map<String, String> query, String body) {
        String endpoint = path.substring("/streams/hdbox/api/".length());
        if (endpoint.equals("token")) {
            return Reply.json(200, obj("code", 0, "data", obj("token", UUID.randomUUID().toString())));
        }
        if (endpoint.equals("subject/search")) {
            JsonObject request = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
            String keyword = simple(request.has("keyword") ? request.get("keyword").getAsString() : "");
            int type = request.has("subjectType") ? request.get("subjectType").getAsInt() : 1;
            JsonArray items = new JsonArray();
            if (type == 1) {
                for (StubData.Movie m : StubData.MOVIES) {
                    if (!keyword.isEmpty() && simple(m.title).contains(keyword) && !m.releaseDate().isAfter(LocalDate.now())) {
                        items.add(obj("subjectId", "m" + m.id, "subjectType", 1, "title", m.title,
                                "releaseDate", m.releaseDate().toString(), "detailPath", slug(m.title) + "-m" + m.id));
                    }
                }
            } else {
                for (StubData.Show s : StubData.SHOWS) {
                    if (!keyword.isEmpty() && simple(s.name).contains(keyword)) {
                        items.add(obj("subjectId", "s" + s.id, "subjectType", 2, "title", s.name,
                                "releaseDate", s.firstAirDate().toString(), "detailPath", slug(s.name) + "-s" + s.id));
                    }
                }
            }
            return Reply.json(200, obj("code", 0, "data", obj("items", items, "pager", obj("page", 1, "hasMore", false))));
        }
        if (endpoint.equals("detail")) {
            String detailPath = query.getOrDefault("detailPath", "");
            String subjectId = detailPath.substring(detailPath.lastIndexOf('-') + 1);
            String subject = subjectId.contains("_") ? subjectId.substring(0, subjectId.indexOf('_')) : subjectId;
            String basePath = detailPath.contains("_") ? detailPath.substring(0, detailPath.indexOf('_')) : detailPath;
            String language = language(subject);
            if (language == null) return Reply.json(404, obj("code", 404, "message", "no such subject"));
            boolean english = language.equals("en");
            JsonArray dubs = new JsonArray();
            dubs.add(obj("lanName", english ? "English" : "Original (" + language + ")", "lanCode", language,
                    "subjectId", subject, "detailPath", basePath, "original", true));
            String dubCode = english ? "fr" : "en";
            dubs.add(obj("lanName", english ? "French dub" : "English dub", "lanCode", dubCode,
                    "subjectId", subject + "_" + dubCode, "detailPath", basePath + "_" + dubCode, "original", false));
            return Reply.json(200, obj("code", 0, "data", obj("subject", obj("subjectId", subjectId, "detailPath", detailPath,
                    "title", detailPath, "dubs", dubs))));
        }
        return Reply.json(404, obj("code", 404, "message", "unknown endpoint"));
    }

    private Reply hdboxPlay(String path, Map<String, String> query) {
        String endpoint = path.substring("/streams/hdbox/play/wefeed-h5api-bff/".length());
        String subjectId = query.getOrDefault("subjectId", "");
        String subject = subjectId.contains("_") ? subjectId.substring(0, subjectId.indexOf('_')) : subjectId;
        String dub = subjectId.contains("_") ? subjectId.substring(subjectId.indexOf('_') + 1) : language(subject);
        if (language(subject) == null) return Reply.json(404, obj("code", 404, "message", "no such subject"));
        String key = subject.startsWith("m") ? titleKey("movie", subject.substring(1), null, null)
                : titleKey("tv", subject.substring(1), query.getOrDefault("se", "0"), query.getOrDefault("ep", "0"));
        if (key == null) return Reply.json(200, obj("code", 0, "data", obj("streams", new JsonArray(), "captions", new JsonArray())));
        if (endpoint.equals("subject/play")) {
            JsonArray streams = new JsonArray();
            for (int height : new int[]{1080, 720}) {
                streams.add(obj("id", key + "_" + dub + "_" + height, "resolutions", String.valueOf(height),
                        "url", base + "streams/hls/hdbox-" + key + "-" + dub + "/q" + height + ".m3u8", "format", "HLS"));
            }
            return Reply.json(200, obj("code", 0, "data", obj("streams", streams)));
        }
        if (endpoint.equals("subject/caption")) {
            JsonArray captions = new JsonArray();
            captions.add(obj("id", "c1", "lan", "en", "lanName", "English", "url", base + "streams/subs/" + key + ".en.srt"));
            return Reply.json(200, obj("code", 0, "data", obj("captions", captions)));
        }
        return Reply.json(404, obj("code", 404, "message", "unknown endpoint"));
    }

    /** The original language of a subject ("m1001", "s2001"), null when there is no such title. */
    private static String language(String subject) {
        try {
            int id = Integer.parseInt(subject.substring(1));
            if (subject.startsWith("m") && StubData.movie(id) != null) return StubData.movie(id).language;
            if (subject.startsWith("s") && StubData.show(id) != null) return StubData.show(id).language;
        } catch (RuntimeException ignored) {
            // not a subject id
        }
        return null;
    }

    private static String simple(String text) {
        return text.replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.ROOT);
    }

    private static String slug(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    // ------------------------------------------------------------------------------------------------ HLS

    private Reply hls(String path) {
        String rest = path.substring("/streams/hls/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) return Reply.json(404, obj("error", "no stream"));
        String file = rest.substring(slash + 1);
        String mpegUrl = "application/vnd.apple.mpegurl";
        if (file.equals("master.m3u8")) {
            return Reply.text(200, mpegUrl, "#EXTM3U\n#EXT-X-VERSION:4\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,CHANNELS=\"2\",URI=\"a_en.m3u8\"\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Français\",LANGUAGE=\"fr\",DEFAULT=NO,AUTOSELECT=YES,CHANNELS=\"2\",URI=\"a_fr.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\"\n"
                    + "v720.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360,CODECS=\"avc1.42c01e,mp4a.40.2\",AUDIO=\"aud\"\n"
                    + "v360.m3u8\n");
        }
        if (file.matches("(v720|v360|a_en|a_fr|q\\d+)\\.m3u8")) {
            String prefix = file.substring(0, file.indexOf('.'));
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(prefix).append("_seg").append(i).append(".aac\n");
            }
            return Reply.text(200, mpegUrl, playlist.append("#EXT-X-ENDLIST\n").toString());
        }
        // Packed audio of the segment's length (AAC frames of 1024 samples at 44.1 kHz), computed from its address.
        if (file.matches("[a-z0-9_]+_seg\\d+\\.aac")) return new Reply(200, "audio/aac", DramaRoutes.adts(rest, SEGMENT_SECONDS * 44100 / 1024));
        return Reply.json(404, obj("error", "no such file"));
    }

    private static Reply srt(String path) {
        String file = path.substring("/streams/subs/".length());
        if (!file.endsWith(".srt")) return Reply.json(404, obj("error", "no such subtitle"));
        List<String> cues = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            cues.add((i + 1) + "\n00:00:" + String.format(Locale.US, "%02d", i * 10 + 1) + ",000 --> 00:00:"
                    + String.format(Locale.US, "%02d", i * 10 + 4) + ",000\nLine " + (i + 1) + " of " + file + "\n");
        }
        return Reply.text(200, "application/x-subrip", String.join("\n", cues));
    }
}
