package com.norrotec.rplayer.stub;

import static com.norrotec.rplayer.stub.LocalServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrotec.rplayer.stub.LocalServer.Reply;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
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
 * <li>HLS streams/hls/{key}/master.m3u8 (two video qualities, two audio tracks: the default English one carried in
 * the variants, so it has no URI, and French), its media playlists (v720/v360/a_{lang}.m3u8, six 10 s segments) and
 * their segments, each what the master playlist declares for it: the video variants' {playlist}_seg{n}.ts are H.264
 * of the variant's size with the English AAC audio in MPEG-TS (made by h264Ts), the audio playlists'
 * {playlist}_seg{n}.aac packed AAC audio (made by DramaRoutes.adts; a_en.m3u8 is served but not named by the master
 * playlist). streams/hls/{key}/q{height}.m3u8 is a single-quality playlist (HDbox's per-quality streams) of
 * packed-audio segments.</li>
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
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,CHANNELS=\"2\"\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Français\",LANGUAGE=\"fr\",DEFAULT=NO,AUTOSELECT=YES,CHANNELS=\"2\",URI=\"a_fr.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\"\n"
                    + "v720.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360,CODECS=\"avc1.42c01e,mp4a.40.2\",AUDIO=\"aud\"\n"
                    + "v360.m3u8\n");
        }
        if (file.matches("(v720|v360|a_en|a_fr|q\\d+)\\.m3u8")) {
            String prefix = file.substring(0, file.indexOf('.'));
            String type = prefix.startsWith("v") ? ".ts" : ".aac";
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(prefix).append("_seg").append(i)
                        .append(type).append('\n');
            }
            return Reply.text(200, mpegUrl, playlist.append("#EXT-X-ENDLIST\n").toString());
        }
        // H.264 video of the variant's size (16:9) in MPEG-TS, computed from its address.
        if (file.matches("v(720|360)_seg\\d+\\.ts")) {
            int height = Integer.parseInt(file.substring(1, 4));
            int segment = Integer.parseInt(file.substring(8, file.length() - 3));
            return new Reply(200, "video/mp2t", h264Ts(rest, segment, height * 16 / 9, height));
        }
        // Packed audio of the segment's length (AAC frames of 1024 samples at 44.1 kHz), computed from its address.
        if (file.matches("[a-z0-9_]+_seg\\d+\\.aac")) return new Reply(200, "audio/aac", DramaRoutes.adts(rest, SEGMENT_SECONDS * 44100 / 1024));
        return Reply.json(404, obj("error", "no such file"));
    }

    // ------------------------------------------------------------------------------------------------ H.264 in MPEG-TS

    private static final int FRAMES_PER_SECOND = 2;
    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;
    /** AAC frames (1024 samples at 44.1 kHz) of a segment. */
    private static final int AUDIO_FRAMES = SEGMENT_SECONDS * 44100 / 1024;
    /** The PTS of a frame is this far (0.1 s, in 90 kHz ticks) after the PCR sent with it. */
    private static final int PTS_DELAY = 9000;

    /**
     * A video segment: an MPEG transport stream (PAT, PMT, an H.264 stream that carries the PCR and an English ADTS AAC
     * stream) of SEGMENT_SECONDS, FRAMES_PER_SECOND frames a second, timed from the segment's place in the stream.
     * Each frame is a PES packet with its PTS, holding an access unit delimiter, the SPS of the given size (High profile
     * at level 3.1 from 720 lines on, otherwise constrained Baseline at level 3, as the master playlist's codecs say),
     * the PPS and an IDR slice whose data is made-up bytes from the name. After each frame comes a PES packet with its
     * PTS of the AAC frames (DramaRoutes.adts, AUDIO_FRAMES a segment) that start before the next video frame.
     */
    private static byte[] h264Ts(String name, int segment, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packets(out, 0, -1, section(0x00, new byte[]{0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}), new int[1]);
        packets(out, PMT_PID, -1, section(0x02, new byte[]{(byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0, // H.264
                // ADTS AAC with an ISO 639 language descriptor: English
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 6, 0x0A, 4, 'e', 'n', 'g', 0}), new int[1]);
        int[] counter = new int[1], audioCounter = new int[1];
        byte[] audio = DramaRoutes.adts(name, AUDIO_FRAMES);
        int frameSize = audio.length / AUDIO_FRAMES, audioFrame = 0;

        boolean high = height >= 720;
        int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
        int cropRight = (mbWidth * 16 - width) / 2, cropBottom = (mbHeight * 16 - height) / 2;
        Bits sps = new Bits().u(8, high ? 100 : 66).u(8, high ? 0 : 0xC0).u(8, high ? 31 : 30).ue(0);
        if (high) sps.ue(1).ue(0).ue(0).u(1, 0).u(1, 0); // 4:2:0, 8 bits, no scaling matrices
        // 4-bit frame_num, POC type 2, one reference frame, the size in macroblocks, frames only, 8x8 inference
        sps.ue(0).ue(2).ue(1).u(1, 0).ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1);
        if (cropRight + cropBottom > 0) sps.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        else sps.u(1, 0);
        byte[] header = concat(new byte[]{0, 0, 0, 1, 0x09, (byte) 0xF0}, nal(0x67, sps.u(1, 0).rbsp()),
                nal(0x68, new Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0).rbsp()));
        int seed = name.hashCode();
        for (int f = 0; f < SEGMENT_SECONDS * FRAMES_PER_SECOND; f++) {
            // first_mb_in_slice 0, an I slice, PPS 0, frame_num 0, idr_pic_id, no long-term marking, QP delta 0
            Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(f % 2).u(2, 0).ue(0);
            for (int i = 0; i < 48; i++) slice.u(8, seed >>> (i % 24) ^ i ^ f);
            byte[] es = concat(header, nal(0x65, slice.rbsp()));
            long pts = 90000L * (segment * SEGMENT_SECONDS) + 90000L * f / FRAMES_PER_SECOND + PTS_DELAY;
            packets(out, VIDEO_PID, pts - PTS_DELAY, pes(0xE0, pts, es), counter);
            int first = audioFrame;
            while (audioFrame < AUDIO_FRAMES && audioFrame * 1024L * FRAMES_PER_SECOND < (f + 1) * 44100L) audioFrame++;
            long audioPts = 90000L * (segment * SEGMENT_SECONDS) + 90000L * first * 1024 / 44100 + PTS_DELAY;
            packets(out, AUDIO_PID, -1, pes(0xC0, audioPts, Arrays.copyOfRange(audio, first * frameSize,
                    audioFrame * frameSize)), audioCounter);
        }
        return out.toByteArray();
    }

    /** A PES packet of the stream id with its PTS (in 90 kHz ticks). */
    private static byte[] pes(int streamId, long pts, byte[] es) {
        return concat(new byte[]{0, 0, 1, (byte) streamId, (byte) ((es.length + 8) >> 8), (byte) (es.length + 8),
                (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22),
                (byte) ((pts >> 14) | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1)}, es);
    }

    /**
     * Writes a payload as 188-byte transport packets of the PID, the first one starting the unit (and carrying the
     * PCR when it is not -1), the last one filled up by its adaptation field; counter is the PID's continuity counter.
     */
    private static void packets(ByteArrayOutputStream out, int pid, long pcr, byte[] payload, int[] counter) {
        for (int offset = 0; offset < payload.length; ) {
            byte[] adaptation = offset == 0 && pcr >= 0 ? new byte[]{0x10, (byte) (pcr >> 25), (byte) (pcr >> 17),
                    (byte) (pcr >> 9), (byte) (pcr >> 1), (byte) (pcr << 7 | 0x7E), 0} : new byte[]{};
            int room = 184 - (adaptation.length > 0 ? 1 + adaptation.length : 0);
            int size = Math.min(room, payload.length - offset), stuffing = room - size;
            boolean field = adaptation.length > 0 || stuffing > 0;
            out.write(0x47);
            out.write((offset == 0 ? 0x40 : 0) | pid >> 8);
            out.write(pid);
            out.write((field ? 0x30 : 0x10) | counter[0]++ & 0x0F);
            if (adaptation.length > 0) {
                out.write(adaptation.length + stuffing);
                out.write(adaptation, 0, adaptation.length);
            } else if (stuffing > 0) {
                out.write(stuffing - 1);
                if (stuffing > 1) out.write(0);
                stuffing = Math.max(0, stuffing - 2);
            }
            for (int i = 0; i < stuffing; i++) out.write(0xFF);
            out.write(payload, offset, size);
            offset += size;
        }
    }

    /** A PSI section with its pointer field: table id, the body after the version fields, and the MPEG-2 CRC-32. */
    private static byte[] section(int tableId, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] s = new byte[1 + 3 + length];
        s[1] = (byte) tableId;
        s[2] = (byte) (0xB0 | length >> 8);
        s[3] = (byte) length;
        s[5] = 1; // transport stream id or program number 1
        s[6] = (byte) 0xC1; // version 0, current
        System.arraycopy(body, 0, s, 9, body.length);
        int crc = -1;
        for (int i = 1; i < s.length - 4; i++) {
            crc ^= (s[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        return s;
    }

    /** A NAL unit with its start code and header byte, emulation prevention bytes put into its RBSP. */
    private static byte[] nal(int type, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 1, (byte) type}, 0, 5);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros == 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** An RBSP written bit by bit: fixed-width fields and Exp-Golomb codes, then the stop bit and alignment. */
    private static final class Bits {
        private final StringBuilder bits = new StringBuilder();

        Bits u(int width, int value) {
            for (int i = width - 1; i >= 0; i--) bits.append((value >> i & 1) == 1 ? '1' : '0');
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        byte[] rbsp() {
            u(1, 1);
            while (bits.length() % 8 != 0) bits.append('0');
            byte[] out = new byte[bits.length() / 8];
            for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
            return out;
        }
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
