package com.norrotec.rplayer.stub;

import static com.norrotec.rplayer.stub.LocalServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrotec.rplayer.stub.LocalServer.Reply;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the local replacement server (a stand-in): the drama API and the media files that downloads fetch.
 * <ul>
 * <li>drama/{host}/...: one folder per drama host the app names (backend, api, media-api, streamhub, redirect),
 * each speaking the AES envelope with the key the app holds for that host: the body is "base64(cipher):base64(iv)",
 * AES/CBC/PKCS5 with the key's bytes cut or zero-padded to 16. The topics request is a fixed, already encrypted body
 * that is accepted as it is (an opaque token of the same form).</li>
 * <li>topics; the shows of a topic by page (10 a page); a show's episodes; an episode's stream targets (a primary
 * and backups, the first backup of every episode a dead one); the double redirect of a target to its page
 * (drama/page/{target}), which names the stream and the headers to play it with.</li>
 * <li>media/{slug}/master.m3u8 (VOD HLS, audio only: two variants of three packed-audio segments each; "slow-"
 * slugs have eight, sent slowly; "broken-" streams have lost their segments), media/{slug}.mp4 (a small plain media file, AAC frames) and
 * media/subs/{slug}.{lang}.vtt|srt (subtitles).</li>
 * </ul>
 * Every answer is computed from the small data set below and the request.
 */
final class DramaRoutes {

    static final String[][] TOPICS = {
            {"t1", "Romance"}, {"t2", "Thriller"}, {"t3", "Historical"}, {"t4", "Comedy"}};
    private static final String[] WORDS = {"Moon", "River", "Palace", "Secret", "Winter", "Garden", "Blade", "Letter",
            "Storm", "Lantern", "Mirror", "Harbor"};
    private static final int PAGE_SIZE = 10;
    private static final String AGENT = "DramaPlayer/1.0 (Linux; Android)";

    private final String base;

    private DramaRoutes(String base) {
        this.base = base;
    }

    /** Installs the routes and points the app's drama hosts at them. */
    static void register(LocalServer server) {
        String base = server.baseUrl();
        DramaRoutes routes = new DramaRoutes(base);
        String[][] hosts = {{"backend", "YOUR_AES_KEY", "rplayer.drama_backend_url"},
                {"api", "AES_KEY_PLACEHOLDER", "rplayer.drama_api_url"},
                {"media-api", "YOUR_16_BYTE_KEY", "rplayer.drama_media_api_url"},
                {"streamhub", "AES_KEY_PLACEHOLDER", "rplayer.drama_streamhub_url"},
                {"redirect", "AES_KEY_PLACEHOLDER", "rplayer.drama_redirect_url"}};
        for (String[] host : hosts) {
            String prefix = "/drama/" + host[0] + "/";
            server.route(prefix, (method, path, query, body) -> routes.api(method, path.substring(prefix.length()), body, host[1]));
            System.setProperty(host[2], base + "drama/" + host[0] + "/");
        }
        server.route("/drama/page/", (method, path, query, body) -> routes.page(path.substring("/drama/page/".length()), body));
        server.route("/media/", (method, path, query, body) -> routes.media(path.substring("/media/".length())));
    }

    // ------------------------------------------------------------------------------------------ data

    /** The shows of a topic: 23 for the first topic (three pages), fewer for the others, none for unknown ones. */
    static List<String[]> shows(String topicId) {
        List<String[]> list = new ArrayList<>();
        for (int t = 0; t < TOPICS.length; t++) {
            if (!TOPICS[t][0].equals(topicId)) continue;
            int count = t == 0 ? 23 : 12 - 3 * t;
            for (int i = 1; i <= count; i++) {
                String name = WORDS[(i + t * 5) % WORDS.length] + " " + WORDS[(i * 7 + t) % WORDS.length] + " " + i;
                list.add(new String[]{topicId + "-s" + i, name});
            }
        }
        return list;
    }

    /** Episodes of a show: 2 to 5 by the show's number; "-" for a show that does not exist. */
    static int episodeCount(String showId) {
        int dash = showId == null ? -1 : showId.lastIndexOf("-s");
        if (dash < 0) return -1;
        String topic = showId.substring(0, dash);
        for (String[] show : shows(topic)) {
            if (show[0].equals(showId)) return 2 + Integer.parseInt(showId.substring(dash + 2)) % 4;
        }
        return -1;
    }

    private static boolean episodeExists(String episodeId) {
        int e = episodeId == null ? -1 : episodeId.lastIndexOf("-e");
        if (e < 0) return false;
        try {
            int n = Integer.parseInt(episodeId.substring(e + 2));
            return n >= 1 && n <= episodeCount(episodeId.substring(0, e));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------ API

    private Reply api(String method, String path, String body, String key) {
        if (!method.equals("POST")) return Reply.json(405, obj("error", "POST only"));
        String[] parts = body.trim().split(":");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return Reply.json(400, obj("error", "expected base64(cipher):base64(iv)"));
        }
        if (path.equals("search/v3/getShowsTopics")) {
            JsonArray data = new JsonArray();
            for (String[] t : TOPICS) data.add(obj("id", t[0], "name", t[1], "image", base + "img/drama-" + t[0] + ".png"));
            return sealed(obj("code", 0, "data", data), key);
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(decrypt(body.trim(), key)).getAsJsonObject();
        } catch (Exception e) {
            return Reply.json(400, obj("error", "cannot decrypt the request"));
        }
        String id = request.has("id") ? request.get("id").getAsString() : "";
        switch (path) {
            case "search/v3/getShowsPage": {
                int page = request.has("page") ? request.get("page").getAsInt() : 1;
                List<String[]> all = shows(id);
                JsonArray data = new JsonArray();
                for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(all.size(), page * PAGE_SIZE); i++) {
                    data.add(obj("id", all.get(i)[0], "name", all.get(i)[1], "image", base + "img/drama-" + all.get(i)[0] + ".png"));
                }
                return sealed(obj("code", 0, "page", page, "total", all.size(), "data", data), key);
            }
            case "search/v3/getShowEpisodes": {
                int count = episodeCount(id);
                if (count < 0) return sealed(obj("code", 404, "data", new JsonArray()), key);
                JsonArray data = new JsonArray();
                for (int i = 1; i <= count; i++) data.add(obj("id", id + "-e" + i, "name", String.valueOf(i)));
                return sealed(obj("code", 0, "data", data), key);
            }
            case "search/v3/analyzeSearchObject": {
                if (!episodeExists(id)) return sealed(obj("code", 404, "data", new JsonArray()), key);
                return sealed(obj("code", 0, "data", Arrays.asList(obj("id", "hls~" + id,
                        "backup", "dead~" + id + " -- double_redirect -;- mp4~" + id))), key);
            }
            case "redirect/getLiveByDoubleRedirect": {
                String target = request.has("target") ? request.get("target").getAsString() : "";
                if (!target.endsWith("~" + id) || !episodeExists(id)) {
                    return sealed(obj("code", 404, "message", "unknown target"), key);
                }
                return sealed(obj("code", 0, "url", base + "drama/page/" + target, "location", "episode=" + id,
                        "headers", obj("User-Agent", AGENT)), key);
            }
            default:
                return Reply.json(404, obj("error", "not found"));
        }
    }

    /** The target's page: the stream and its headers as JSON, for a form POST naming the episode. */
    private Reply page(String target, String body) {
        int tilde = target.indexOf('~');
        String episode = tilde < 0 ? "" : target.substring(tilde + 1);
        if (tilde < 0 || !body.equals("episode=" + episode) || !episodeExists(episode) || target.startsWith("dead~")) {
            return Reply.text(404, "text/html", "<html><body>Gone</body></html>");
        }
        String url = target.startsWith("mp4~") ? base + "media/" + episode + ".mp4" : base + "media/" + episode + "/master.m3u8";
        return Reply.json(200, obj("url", url, "headers", obj("Referer", base + "drama/", "User-Agent", AGENT)));
    }

    // ------------------------------------------------------------------------------------------ media

    private Reply media(String rest) {
        if (rest.startsWith("subs/")) {
            String[] p = rest.substring(5).split("\\.");
            if (p.length != 3 || !(p[2].equals("vtt") || p[2].equals("srt"))) return Reply.json(404, obj("error", "no subtitle"));
            boolean vtt = p[2].equals("vtt");
            StringBuilder s = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
            for (int i = 0; i < 3; i++) {
                if (!vtt) s.append(i + 1).append('\n');
                String sep = vtt ? "." : ",";
                s.append("00:00:0").append(i * 3).append(sep).append("000 --> 00:00:0").append(i * 3 + 2).append(sep)
                        .append("500\n[").append(p[1]).append("] ").append(p[0]).append(" line ").append(i + 1).append("\n\n");
            }
            return Reply.text(200, vtt ? "text/vtt" : "application/x-subrip", s.toString());
        }
        if (rest.endsWith(".mp4")) {
            String slug = rest.substring(0, rest.length() - 4);
            // A plain media file: AAC audio frames, which players and downloaders read by sniffing.
            return new Reply(200, "audio/aac", adts(slug, 480));
        }
        String[] p = rest.split("/");
        if (p.length != 2) return Reply.json(404, obj("error", "not found"));
        // "slow-" streams are longer and sent slowly, so their downloads can be watched while they run.
        boolean slow = p[0].startsWith("slow-");
        int segments = slow ? 8 : 3;
        if (p[1].equals("master.m3u8")) {
            return Reply.text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=96000,RESOLUTION=640x360,CODECS=\"mp4a.40.2\"\n360p.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=192000,RESOLUTION=1280x720,CODECS=\"mp4a.40.2\"\n720p.m3u8\n");
        }
        if (p[1].equals("360p.m3u8") || p[1].equals("720p.m3u8")) {
            String variant = p[1].substring(0, p[1].length() - 5);
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int n = 0; n < segments; n++) m.append("#EXTINF:4.000,\n").append(variant).append('-').append(n).append(".aac\n");
            return Reply.text(200, "application/vnd.apple.mpegurl", m.append("#EXT-X-ENDLIST\n").toString());
        }
        if (p[0].startsWith("broken-") && p[1].endsWith(".aac")) return Reply.json(404, obj("error", "segment lost"));
        if (p[1].matches("(360p|720p)-[0-9]+\\.aac") && Integer.parseInt(p[1].substring(p[1].indexOf('-') + 1, p[1].indexOf('.'))) < segments) {
            if (slow) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return new Reply(200, "audio/aac", adts(rest, p[1].startsWith("720p") ? 40 : 20));
        }
        return Reply.json(404, obj("error", "not found"));
    }

    /**
     * A packed-audio segment: ADTS frames (AAC LC, 44.1 kHz, stereo) whose payload is made-up bytes from the name,
     * the shape an HLS audio-only rendition has.
     */
    static byte[] adts(String name, int frames) {
        int payload = 120;
        int length = 7 + payload;
        byte[] data = new byte[frames * length];
        byte[] fill = bytes(name, payload);
        for (int f = 0; f < frames; f++) {
            int o = f * length;
            data[o] = (byte) 0xFF;
            data[o + 1] = (byte) 0xF1;
            data[o + 2] = (byte) ((1 << 6) | (4 << 2));
            data[o + 3] = (byte) ((2 << 6) | ((length >> 11) & 3));
            data[o + 4] = (byte) ((length >> 3) & 0xFF);
            data[o + 5] = (byte) (((length & 7) << 5) | 0x1F);
            data[o + 6] = (byte) 0xFC;
            System.arraycopy(fill, 0, data, o + 7, payload);
        }
        return data;
    }

    /** Made-up media bytes: transport-stream-sized packets starting with the sync byte, filled from the name. */
    private static byte[] bytes(String name, int size) {
        byte[] data = new byte[size];
        int seed = name.hashCode();
        for (int i = 0; i < size; i++) data[i] = i % 188 == 0 ? 0x47 : (byte) (seed >>> (i % 24) ^ i);
        return data;
    }

    // ------------------------------------------------------------------------------------------ AES envelope

    private static SecretKeySpec key(String key) {
        return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
    }

    static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(key), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))) + ":" + b64.encodeToString(iv);
    }

    static String decrypt(String sealed, String key) throws Exception {
        String[] parts = sealed.split(":");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(key), new IvParameterSpec(Base64.getDecoder().decode(parts[1])));
        return new String(cipher.doFinal(Base64.getDecoder().decode(parts[0])), StandardCharsets.UTF_8);
    }

    private static Reply sealed(JsonObject json, String key) {
        try {
            return Reply.text(200, "text/plain; charset=utf-8", encrypt(json.toString(), key));
        } catch (Exception e) {
            return Reply.json(500, obj("error", String.valueOf(e)));
        }
    }
}
