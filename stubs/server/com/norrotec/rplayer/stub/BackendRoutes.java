package com.norrotec.rplayer.stub;

import static com.norrotec.rplayer.stub.LocalServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrotec.rplayer.stub.LocalServer.Reply;
import com.norrotec.rplayer.stub.StubData.Channel;
import com.norrotec.rplayer.stub.StubData.Fixture;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own backend of the local replacement server (a stand-in), from StubData: the app config (app/config.php,
 * with an update APK), the premium licence check (app/pro_check.php, which always refuses), the channel database
 * (api/get_channels_db.php, logos and playlist under api/channels/), the live streams (live/{id}/...) and the sports
 * matches of a date (api/get_sports_db.php), and a placeholder ad page (ads/live.html).
 */
final class BackendRoutes {

    private static final DateTimeFormatter MATCH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    private final String base;

    BackendRoutes(String base) {
        this.base = base;
    }

    void install(LocalServer server) {
        server.route("/app/config.php", (method, path, query, body) -> config());
        server.route("/app/update.apk", (method, path, query, body) -> new Reply(200, "application/vnd.android.package-archive",
                new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        server.route("/app/pro_check.php", (method, path, query, body) -> !method.equals("POST")
                ? Reply.json(405, obj("success", false, "message", "POST only"))
                : Reply.json(403, obj("success", false, "isPremium", false, "payload", "",
                        "message", "No licence can be granted by the local server.")));
        server.route("/api/get_channels_db.php", (method, path, query, body) -> channelDb(query));
        server.route("/api/channels/", (method, path, query, body) -> channelFiles(path.substring("/api/channels/".length())));
        server.route("/live/", (method, path, query, body) -> stream(path.substring("/live/".length())));
        server.route("/api/get_sports_db.php", (method, path, query, body) -> sports(method, body));
        // The ad page that the native stand-in's ad scripts frame: a plain placeholder, no outside address.
        server.route("/ads/live.html", (method, path, query, body) -> Reply.text(200, "text/html; charset=utf-8",
                "<html><body style=\"margin:0;background:#FFB300\"><div style=\"height:100vh;display:flex;align-items:center;"
                        + "justify-content:center;font:bold 32px sans-serif;color:#212121\">Ad</div></body></html>"));
    }

    // ------------------------------------------------------------------------------------------ app config

    /**
     * The AppConfig JSON ({"app_config":{...}}) plus the envelope fields of ContentRepository.EncryptedPayloadWrapper:
     * updated, payload (the same JSON, base64url, not encrypted) and signature (SHA-256 hex of payload). The version
     * and force flag come from rplayer.stub.app_version (default the app's 2.0.14) and rplayer.stub.force_update.
     */
    private Reply config() {
        JsonObject appConfig = obj("activeAdNetwork", "adsterra",
                "app_changelog", "Local build: lists, details and live channels come from the local server.",
                "app_version", System.getProperty("rplayer.stub.app_version", "2.0.14"),
                "is_force_update", Boolean.getBoolean("rplayer.stub.force_update"),
                "update_url", base + "app/update.apk");
        JsonObject inner = obj("app_config", appConfig);
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(inner.toString().getBytes(StandardCharsets.UTF_8));
        return Reply.json(200, obj("updated", "2025-01-01T00:00:00Z", "app_config", appConfig,
                "payload", payload, "signature", sha256(payload)));
    }

    // ------------------------------------------------------------------------------------------ channels

    /**
     * JsonDataHelper.RootResponse: {success, message, data: {lastUpdated, categories: {name: [JsonChannel]}}}.
     * lastUpdated is a hash of the channel data, so it changes only when the data does. With ?check=1 (or
     * action=timestamp) only the timestamp is sent.
     */
    private Reply channelDb(Map<String, String> query) {
        Map<String, JsonArray> categories = new LinkedHashMap<>();
        for (Channel c : StubData.CHANNELS) {
            categories.computeIfAbsent(c.category, k -> new JsonArray()).add(channel(c));
        }
        JsonObject cats = new JsonObject();
        categories.forEach(cats::add);
        String lastUpdated = "v" + sha256(cats.toString()).substring(0, 12);
        boolean probe = query.containsKey("check") || "timestamp".equals(query.get("action"));
        JsonObject data = probe ? obj("lastUpdated", lastUpdated) : obj("lastUpdated", lastUpdated, "categories", cats);
        return Reply.json(200, obj("success", true, "message", "ok", "lastUpdated", lastUpdated, "data", data));
    }

    private JsonObject channel(Channel c) {
        List<JsonObject> sources = Arrays.asList(obj("label", "HD", "url", base + "live/" + c.id + "/master.m3u8"),
                obj("label", "Backup", "url", base + "live/" + c.id + "/index.m3u8"));
        return obj("id", c.id, "epg_id", c.id + ".local", "name", c.name, "logo", base + "api/channels/" + c.id + ".png",
                "category", c.category, "ua", "LocalPlayer/1.0", "referer", base, "origin", base.substring(0, base.length() - 1),
                "clearKeyId", "", "clearKeyVal", "", "sources", sources, "isAdult", c.adult, "isRadio", c.radio,
                "network", c.network, "network_logo", base + "img/net-" + c.network.toLowerCase() + "-logo.png",
                "isHidden", c.hidden);
    }

    /** api/channels/: an M3U list of all channels; api/channels/{id}.png: a channel's logo. */
    private Reply channelFiles(String rest) throws java.io.IOException {
        if (rest.isEmpty() || rest.equals("index.m3u") || rest.equals("playlist.m3u")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (Channel c : StubData.CHANNELS) {
                m3u.append("#EXTINF:-1 tvg-id=\"").append(c.id).append("\" tvg-logo=\"").append(base).append("api/channels/")
                        .append(c.id).append(".png\" group-title=\"").append(c.category).append("\",").append(c.name).append('\n')
                        .append(base).append("live/").append(c.id).append("/master.m3u8\n");
            }
            return Reply.text(200, "audio/x-mpegurl", m3u.toString());
        }
        if (rest.endsWith(".png") && StubData.channel(rest.substring(0, rest.length() - 4)) != null) return LocalServer.png(rest);
        return Reply.json(404, obj("error", "no such channel file"));
    }

    /**
     * live/{id}/master.m3u8 names two variant playlists (360p, 720p; their codecs say audio only, as their segments
     * are); live/{id}/{360p|720p|index}.m3u8 is a live window of 6-second segments numbered from the clock, packed
     * audio made by DramaRoutes.adts.
     */
    private Reply stream(String rest) {
        String[] p = rest.split("/");
        if (p.length != 2 || StubData.channel(p[0]) == null) return Reply.json(404, obj("error", "no such stream"));
        String type = "application/vnd.apple.mpegurl";
        if (p[1].equals("master.m3u8")) {
            return Reply.text(200, type, "#EXTM3U\n#EXT-X-VERSION:3\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"mp4a.40.2\"\n360p.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"mp4a.40.2\"\n720p.m3u8\n");
        }
        if (p[1].equals("360p.m3u8") || p[1].equals("720p.m3u8") || p[1].equals("index.m3u8")) {
            long sequence = Instant.now().getEpochSecond() / 6;
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(sequence).append('\n');
            String variant = p[1].substring(0, p[1].indexOf('.'));
            for (long n = sequence; n < sequence + 5; n++) {
                m.append("#EXTINF:6.000,\n").append(variant).append('-').append(n).append(".aac\n");
            }
            return Reply.text(200, type, m.toString());
        }
        // Packed audio of the segment's length, as the stream sites' segments.
        if (p[1].matches("(360p|720p|index)-[0-9]+\\.aac")) return new Reply(200, "audio/aac", DramaRoutes.adts(rest, 6 * 44100 / 1024));
        return Reply.json(404, obj("error", "no such segment"));
    }

    // ------------------------------------------------------------------------------------------ sports

    /**
     * POST {"secret":..., "date":"dd_MM_yyyy"}: the matches of that date. The secret must equal rplayer.sports_secret
     * (default the app's "YOUR_API_SECRET"). For today the kick-offs lie around the current time (ended, live and
     * upcoming); for other dates they start at 12:00 local time, two hours apart.
     */
    private Reply sports(String method, String body) {
        if (!method.equals("POST")) return Reply.json(405, obj("success", false, "message", "POST only"));
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.json(400, obj("success", false, "message", "the body must be a JSON object"));
        }
        String secret = request.has("secret") ? request.get("secret").getAsString() : "";
        if (!secret.equals(System.getProperty("rplayer.sports_secret", "YOUR_API_SECRET"))) {
            return Reply.json(403, obj("success", false, "message", "bad secret"));
        }
        LocalDate date;
        try {
            date = LocalDate.parse(request.has("date") ? request.get("date").getAsString() : "",
                    DateTimeFormatter.ofPattern("dd_MM_yyyy"));
        } catch (DateTimeParseException e) {
            return Reply.json(400, obj("success", false, "message", "date must be dd_MM_yyyy"));
        }
        ZoneId zone = ZoneId.systemDefault();
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        boolean today = date.equals(LocalDate.now(zone));
        JsonArray matches = new JsonArray();
        for (int i = 0; i < StubData.FIXTURES.size(); i++) {
            Fixture f = StubData.FIXTURES.get(i);
            Instant start = today ? now.plus(f.offsetMinutes, ChronoUnit.MINUTES)
                    : date.atTime(LocalTime.NOON).plusHours(2L * i).atZone(zone).toInstant();
            String id = "m" + date.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + (i + 1);
            String slug = f.home.toLowerCase().replaceAll("[^a-z]+", "");
            String slug2 = f.away.toLowerCase().replaceAll("[^a-z]+", "");
            Object title = f.localizedTitle
                    ? obj("en", f.home + " vs " + f.away, "fr", f.home + " contre " + f.away)
                    : f.home + " vs " + f.away;
            matches.add(obj("id", id, "title", title, "league", obj("en", f.leagueEn, "fr", f.leagueFr),
                    "league_logo", base + "img/league-" + f.leagueEn.toLowerCase().replaceAll("[^a-z]+", "") + "-logo.png",
                    "team1_logo", base + "img/team-" + slug + "-logo.png", "team2_logo", base + "img/team-" + slug2 + "-logo.png",
                    "background", f.background ? base + "img/sport-" + id + ".png" : "",
                    "start_time", MATCH_TIME.format(start), "channels", Arrays.asList(f.channels.split(","))));
        }
        return Reply.json(200, obj("success", true, "data", obj("date", request.get("date").getAsString(), "matches", matches)));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
