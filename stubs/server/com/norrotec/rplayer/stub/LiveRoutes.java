package com.norrotec.rplayer.stub;

import static com.norrotec.rplayer.stub.LocalServer.obj;

import com.norrotec.rplayer.stub.LocalServer.Reply;

import java.util.Arrays;
import java.util.List;

/**
 * Part of the local replacement server (a stand-in): users' own M3U playlists, as a user would add them by link in
 * the playlists manager. playlists/{name}.m3u lists the entries of that made-up playlist, each playing one of the
 * server's live streams (live/{id}/index.m3u8); an unknown name answers 404.
 */
final class LiveRoutes {

    /** One entry of a made-up playlist: the playlist, its id, name, group, user agent (or null) and the stream. */
    private static final class Entry {
        final String playlist, id, name, group, userAgent, stream;

        Entry(String playlist, String id, String name, String group, String userAgent, String stream) {
            this.playlist = playlist;
            this.id = id;
            this.name = name;
            this.group = group;
            this.userAgent = userAgent;
            this.stream = stream;
        }
    }

    private static final List<Entry> ENTRIES = Arrays.asList(
            new Entry("community", "cm1", "Riverside Local", "Local", null, "lc101"),
            new Entry("community", "cm2", "Summit Weather", "Local", "CommunityBox/2.1", "lc102"),
            new Entry("community", "cm3", "Festival Stage", "Music", null, "lc301"),
            new Entry("travel", "tr1", "Coastal Roads", "Travel", null, "lc202"),
            new Entry("travel", "tr2", "Night Train Cam", "Travel", null, "lc401"));

    private final String base;

    LiveRoutes(String base) {
        this.base = base;
    }

    void install(LocalServer server) {
        server.route("/playlists/", (method, path, query, body) -> playlist(path.substring("/playlists/".length())));
    }

    private Reply playlist(String file) {
        if (!file.endsWith(".m3u")) return Reply.json(404, obj("error", "no such playlist"));
        String name = file.substring(0, file.length() - 4);
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        int count = 0;
        for (Entry e : ENTRIES) {
            if (!e.playlist.equals(name)) continue;
            m3u.append("#EXTINF:-1 tvg-id=\"").append(e.id).append("\" tvg-logo=\"").append(base).append("img/")
                    .append(e.id).append("-logo.png\" group-title=\"").append(e.group).append("\",").append(e.name).append('\n');
            if (e.userAgent != null) m3u.append("#EXTVLCOPT:http-user-agent=").append(e.userAgent).append('\n');
            m3u.append(base).append("live/").append(e.stream).append("/index.m3u8\n");
            count++;
        }
        if (count == 0) return Reply.json(404, obj("error", "no such playlist"));
        return Reply.text(200, "audio/x-mpegurl", m3u.toString());
    }
}
