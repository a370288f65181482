/*
 * Runs a small HTTP server on the loopback address: an accept thread hands each connection to a
 * daemon worker, which reads one request line, its headers and a plain or chunked body, then
 * answers with the route whose path prefix is the longest match and closes the connection. Routes
 * are added in the constructor and in start(), which also sets system properties to the server's
 * base URL; stop() closes the socket and the workers so a later start() opens a new server. A path
 * no route matches gets a 404 JSON reply, and an exception from a route becomes a 500 JSON reply
 * holding the exception's text. Image paths are answered with a solid-colour PNG sized by the kind
 * the file name suggests and cached by that name.
 */
package com.norrotec.rplayer.stub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The local replacement server (a stand-in): one small HTTP server on this machine (loopback only) that serves, from
 * the made-up data of StubData, the endpoints the app calls in place of its real servers. Tests and the start
 * command run it in-process; start() also points the app's system properties at it (rplayer.server, read by the JNI
 * stand-in of libreezn, and rplayer.tmdb_url / rplayer.tmdb_image_url, read by BuildConfig and Constants).
 * It reads requests itself on plain sockets because the app's URLs carry raw '|' characters in their queries, which
 * the JDK's HttpServer refuses.
 */
public final class LocalServer {

    /** One endpoint: answers a request from its method, path, query and body. */
    public interface Route {
        Reply answer(String method, String path, Map<String, String> query, String body) throws IOException;
    }

    /** An answer: status, content type and bytes. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] data;

        public Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(int status, JsonElement json) {
            return json(status, GSON.toJson(json));
        }

        public static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final com.google.gson.Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static LocalServer running;

    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "local-server-worker");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Route> routes = new ConcurrentHashMap<>();

    private LocalServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "local-server");
        accept.setDaemon(true);
        accept.start();
        String base = baseUrl();
        new TmdbRoutes().install(this);
        new BackendRoutes(base).install(this);
        SubtitleRoutes.register(this);
        new LiveRoutes(base).install(this);
        route("/t/p/", (method, path, query, body) -> png(path));
        route("/img/", (method, path, query, body) -> png(path));
    }

    /**
     * Starts the server once per process (port 0 takes a free one) and points the app at it: rplayer.server (app
     * config, premium check and API base, through the JNI stand-in), rplayer.tmdb_url (movie database API),
     * rplayer.tmdb_image_url (image host) and rplayer.tmdb_media_url / rplayer.clipart_url (network logos).
     */
    public static synchronized LocalServer start(int port) throws IOException {
        if (running == null) {
            running = new LocalServer(port);
            DramaRoutes.register(running);
            StreamRoutes.register(running);
            System.setProperty("rplayer.server", running.baseUrl());
            System.setProperty("rplayer.tmdb_url", running.baseUrl() + "tmdb/3/");
            System.setProperty("rplayer.tmdb_image_url", running.baseUrl() + "t/p/");
            System.setProperty("rplayer.tmdb_media_url", running.baseUrl() + "t/p/");
            System.setProperty("rplayer.clipart_url", running.baseUrl() + "img/");
            SubtitleRoutes.pointAppAt(running.baseUrl());
        }
        return running;
    }

    /** Stops the server; a later start() opens a new one. */
    public static synchronized void stop() {
        if (running != null) {
            try {
                running.socket.close();
            } catch (IOException ignored) {
            }
            running.workers.shutdownNow();
            running = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Routes a path prefix to its endpoint; the longest matching prefix answers. */
    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** One request per connection (the reply says Connection: close). */
    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                write(s.getOutputStream(), "GET", Reply.json(400, "{\"error\":\"bad request\"}"));
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, headers);
            String method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts[1];
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = decode(q < 0 ? target : target.substring(0, q), false);
            Map<String, String> query = parseQuery(q < 0 ? null : target.substring(q + 1));
            write(s.getOutputStream(), method, answer(method, path, query, new String(body, StandardCharsets.UTF_8)));
        } catch (SocketException ignored) {
            // the client went away
        } catch (IOException ignored) {
            // a broken request; nothing to answer
        }
    }

    private Reply answer(String method, String path, Map<String, String> query, String body) {
        Route best = null;
        int bestLength = -1;
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            if (path.startsWith(entry.getKey()) && entry.getKey().length() > bestLength) {
                best = entry.getValue();
                bestLength = entry.getKey().length();
            }
        }
        try {
            return best == null ? Reply.json(404, "{\"error\":\"not found\"}") : best.answer(method, path, query, body);
        } catch (IOException | RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            return Reply.json(500, error);
        }
    }

    private static void write(OutputStream out, String method, Reply reply) throws IOException {
        String head = "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
                + "Content-Type: " + reply.type + "\r\n"
                + "Content-Length: " + reply.data.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) out.write(reply.data);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return status < 400 ? "OK" : "Error";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
            if (line.size() > 65536) throw new IOException("line too long");
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (String size = readLine(in); size != null; size = readLine(in)) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) break;
                    }
                    break;
                }
                out.write(in.readNBytes(n));
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            out.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(decode(key, true), decode(value, true));
        }
        return query;
    }

    private static String decode(String raw, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? raw : raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    // ------------------------------------------------------------------------------------------ placeholder images

    private static final Map<String, byte[]> PNG_CACHE = new ConcurrentHashMap<>();

    /**
     * A small solid PNG for any image path (…/{size}/{file}): its colour comes from the file name, its shape from the
     * kind the name says (backdrops and stills 16:9, logos square, else 2:3 like posters and profiles).
     */
    static Reply png(String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (file.isEmpty()) return Reply.json(404, "{\"error\":\"no image\"}");
        byte[] data = PNG_CACHE.get(file);
        if (data == null) {
            boolean wide = file.contains("backdrop") || file.contains("still") || file.contains("sport-");
            boolean square = file.contains("logo") || file.startsWith("lc");
            int w = wide ? 64 : square ? 32 : 40;
            int h = wide ? 36 : square ? 32 : 60;
            float hue = (file.hashCode() & 0xffff) / 65536f;
            Color colour = Color.getHSBColor(hue, 0.55f, 0.8f);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, colour.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            data = out.toByteArray();
            PNG_CACHE.put(file, data);
        }
        return new Reply(200, "image/png", data);
    }

    // ------------------------------------------------------------------------------------------ JSON helpers

    /** A JSON object from alternating keys and values (String, Number, Boolean, null, JsonElement, collections). */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], el(keysAndValues[i + 1]));
        return o;
    }

    static JsonElement el(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof String) return new JsonPrimitive((String) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object v : (Collection<?>) value) a.add(el(v));
            return a;
        }
        if (value instanceof Object[]) {
            JsonArray a = new JsonArray();
            for (Object v : (Object[]) value) a.add(el(v));
            return a;
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
