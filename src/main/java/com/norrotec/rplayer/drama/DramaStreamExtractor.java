/*
 * Turns a title id into a playable stream address in two stages of HTTP calls whose JSON bodies
 * are sealed with AES under one shared key. fetchTargetsInternal posts the id to the analyze
 * endpoint and gets back a list of target ids. resolveTarget posts one target and a server name to
 * the redirect endpoint, fetches the page that the reply names, and reads a URL and headers from
 * that page into a ResolvedStream. The async entry points queue work on one single-thread
 * executor, so queued requests run one at a time in call order, and destroy stops that executor.
 */
package com.norrotec.rplayer.drama;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DramaStreamExtractor {

    private static String TAG = "DramaStreamExtractor";
    /**
     * Each endpoint takes its base from a system property when that is set, or from the default
     * otherwise, and then appends a fixed path. The base must end in a slash, because none is
     * added.
     */
    private static String REDIRECT_URL = System.getProperty("rplayer.drama_redirect_url", "https://redirect.streamhub.example/") + "redirect/getLiveByDoubleRedirect";
    private static String ANALYZE_URL  = System.getProperty("rplayer.drama_streamhub_url", "http://shows.streamhub.example/") + "search/v3/analyzeSearchObject";
    /**
     * This one key seals every request in encrypt and opens every reply in decrypt.
     */
    private static String AES_KEY = "AES_KEY_PLACEHOLDER";

    /**
     * Result of resolveTarget: a URL that starts with "http" and the headers to send with it,
     * which may be an empty map.
     */
    public static class ResolvedStream implements Serializable {
        public String url;
        public HashMap<String, String> headers;
        public ResolvedStream(String url, HashMap<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }
    }

    public interface TargetsCallback { void onSuccess(List<String> targetUrls); void onError(String errorMessage); }
    public interface SingleExtractorCallback { void onSuccess(ResolvedStream resolvedStream); void onError(String errorMessage); }

    /**
     * With a single worker thread, a slow lookup delays every task queued after it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private String encrypt(String plainText) {
        return encryptWithKey(AES_KEY, plainText);
    }
    /** Seals text as "base64(cipher):base64(iv)" with a fresh IV, AES/CBC under the key (cut or zero-padded to 16 bytes). */
    public static String encryptWithKey(String key, String plainText) {
        if (plainText == null) return null;
        try {
            byte[] iv = new byte[16];
            // A fresh random IV makes the same text seal differently on each call. The IV travels
            // after the colon so that decryptWithKey can read it back.
            new SecureRandom().nextBytes(iv);
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipherText, Base64.NO_WRAP) + ":" + Base64.encodeToString(iv, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Runs fetchTargetsInternal on the calling thread and blocks until the callback has fired.
     */
    public static void runFetchTargets(DramaStreamExtractor extractor, String tmdbId, TargetsCallback callback) { extractor.fetchTargetsInternal(tmdbId, callback); }
    /**
     * These fields go into every request: the device's language code and a fixed platform value.
     * Any failure in put is ignored and leaves the object as far as it got.
     */
    private JSONObject getBaseParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lang", Locale.getDefault().getLanguage());
            params.put("platform", "android");
        } catch (Exception ignored) {
        }
        return params;
    }
    /**
     * Runs resolveSingleTargetInternal on the calling thread, blocking through both network round
     * trips.
     */
    public static void runResolveSingleTarget(DramaStreamExtractor extractor, String targetUrl, String serverName, SingleExtractorCallback callback) { extractor.resolveSingleTargetInternal(targetUrl, serverName, callback); }
    private String decrypt(String base64Cipher) {
        return decryptWithKey(AES_KEY, base64Cipher);
    }
    /** Opens "base64(cipher):base64(iv)" sealed by encryptWithKey; null when it can't. */
    public static String decryptWithKey(String key, String base64Cipher) {
        if (base64Cipher == null) return null;
        try {
            // Text before the first colon is the ciphertext and the text after it is the IV. Input
            // with no colon fails at parts[1], and like a wrong key or bad padding it ends as
            // null.
            String[] parts = base64Cipher.trim().split(":");
            byte[] iv = Base64.decode(parts[1], Base64.DEFAULT);
            byte[] cipherText = Base64.decode(parts[0], Base64.DEFAULT);
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns the page body with each line ending in "\n", or null if the connection or the read
     * throws. Any status outside 200–399 still returns the error body, which parseNestedJson then
     * rejects.
     */
    private String fetchIntermediateHtmlSync(String targetUrl, String location, JSONObject customHeaders) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000);

            // A User-Agent given in the redirect headers takes the place of the fixed browser
            // string.
            String ua = (customHeaders != null && customHeaders.has("User-Agent")) ? customHeaders.optString("User-Agent") : "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
            conn.setRequestProperty("User-Agent", ua);
            // Origin and Referer are built from the page's own host. They are set before the
            // custom headers, so a header of the same name from the redirect overrides them.
            conn.setRequestProperty("Origin", "https://" + url.getHost()); conn.setRequestProperty("Referer", "https://" + url.getHost() + "/");

            if (customHeaders != null) {
                Iterator<String> keys = customHeaders.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // User-Agent is skipped here because it was already chosen above.
                    if (!key.equalsIgnoreCase("User-Agent")) conn.setRequestProperty(key, customHeaders.optString(key));
                }
            }

            // A non-empty body turns the request into a form POST
            if (location != null && !location.isEmpty()) {
                conn.setRequestMethod("POST"); conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); conn.setDoOutput(true);
                // The body is written with the platform's default charset. It has to be written
                // before getResponseCode, which sends the request.
                OutputStream os = conn.getOutputStream(); os.write(location.getBytes()); os.flush(); os.close();
            } else {
                conn.setRequestMethod("GET");
            }
            int code = conn.getResponseCode();
            // A 3xx status counts as success here and its body is read as the page.
            InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append("\n");
                br.close();
            }
            return sb.toString();
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Only the first element of "data" is read: its "id" comes first, then its backups in order.
     * Exactly one of onSuccess or onError is called, on the calling thread.
     */
    private void fetchTargetsInternal(String tmdbId, TargetsCallback callback) {
        try {
            JSONObject params = getBaseParams();
            params.put("id", tmdbId);

            String encRedirect = makePostRequest(ANALYZE_URL, encrypt(params.toString()));
            // A failed POST returns null, and decrypt passes null through, so a network failure
            // and a bad key both end as "Decryption error."
            String decRedirect = decrypt(encRedirect);

            if (decRedirect != null) {
                JSONObject redirectJson = new JSONObject(decRedirect);
                JSONArray dataArray = redirectJson.optJSONArray("data");

                if (dataArray != null && dataArray.length() > 0) {
                    JSONObject targetInfo = dataArray.getJSONObject(0);
                    List<String> targetsList = new ArrayList<>();

                    String primaryId = targetInfo.optString("id", "");
                    if (!primaryId.isEmpty()) targetsList.add(primaryId);

                    String backupData = targetInfo.optString("backup", "");
                    if (!backupData.isEmpty()) {
                        // Example: with id "p" and backup "a -- double_redirect -;- b", the
                        // targets come out as [p, a, b]. Each piece is trimmed, and blank pieces
                        // are dropped.
                        String[] backupTargets = backupData.split(" -- double_redirect -;- ");
                        for (String bTarget : backupTargets) {
                            if (!bTarget.trim().isEmpty()) targetsList.add(bTarget.trim());
                        }
                    }

                    if (!targetsList.isEmpty()) {
                        callback.onSuccess(targetsList);
                    } else {
                        callback.onError("No targets found in the response.");
                    }
                } else {
                    callback.onError("No data available from server.");
                }
            } else {
                callback.onError("Decryption error.");
            }
        } catch (Exception e) {
            // A decrypted reply that is not valid JSON ends up here.
            callback.onError("Error fetching targets: " + e.getMessage());
        }
    }

    /**
     * resolveTarget returns null for every kind of failure, so only one generic message can be
     * reported.
     */
    private void resolveSingleTargetInternal(String targetPayload, String serverName, SingleExtractorCallback callback) {
        ResolvedStream resolved = resolveTarget(targetPayload, serverName);
        if (resolved != null) callback.onSuccess(resolved);
        else callback.onError("Failed to resolve stream for this server.");
    }

    private String makePostRequest(String urlStr, String postData) {
        return postText(urlStr, postData);
    }
    /** POSTs the text body and returns the reply, or null on an error status or a failure. */
    public static String postText(String urlStr, String postData) {
        if (urlStr == null || postData == null) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes(StandardCharsets.UTF_8));
            os.close();
            // Any status of 400 or higher gives null, and the error body is not read.
            if (conn.getResponseCode() >= 400) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) response.append(line);
            br.close();
            return response.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
    /**
     * Reads the page as JSON holding a "url", plus either a "headers" object or, only when that
     * object is missing, an "agent" string that is used as User-Agent. Returns null when the text
     * is not JSON or the URL does not start with "http".
     */
    private ResolvedStream parseNestedJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // Turns any "\/" still left in the value into "/", so that the prefix check below sees
            // a plain address.
            String extractedUrl = json.optString("url", "").replace("\\/", "/");
            HashMap<String, String> dynamicHeaders = new HashMap<>();

            JSONObject headersObj = json.optJSONObject("headers");
            if (headersObj != null) {
                Iterator<String> keys = headersObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    dynamicHeaders.put(key, headersObj.optString(key));
                }
            } else {
                String fallbackAgent = json.optString("agent", "");
                if (!fallbackAgent.isEmpty()) dynamicHeaders.put("User-Agent", fallbackAgent);
            }

            if (!extractedUrl.isEmpty() && extractedUrl.startsWith("http")) return new ResolvedStream(extractedUrl, dynamicHeaders);
        } catch (Exception ignored) {}
        return null;
    }

    private ResolvedStream resolveTarget(String target, String serverName) {
        try {
            // The double redirect names the target's page and how to ask it; the page answers with the
            // stream and its headers.
            JSONObject params = getBaseParams();
            params.put("id", target);
            params.put("target", serverName);
            // A null reply from the POST or a failed decrypt both lead to null here.
            String decrypted = decrypt(makePostRequest(REDIRECT_URL, encrypt(params.toString())));
            if (decrypted == null) return null;
            JSONObject redirect = new JSONObject(decrypted);
            // The reply gives "url" as the page to fetch, "location" as a form body (empty means
            // GET) and "headers". For example, location "a=1" sends a POST with body a=1 to that
            // url.
            String pageUrl = redirect.optString("url", "");
            // A url that is not http is rejected before any page is fetched.
            if (!pageUrl.startsWith("http")) return null;
            String page = fetchIntermediateHtmlSync(pageUrl, redirect.optString("location", ""), redirect.optJSONObject("headers"));
            return page != null ? parseNestedJson(page.trim()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void destroy() {
        if (executorService != null && !executorService.isShutdown()) {
            // shutdownNow interrupts the running task and drops the queued ones, so their
            // callbacks never fire. Any later execute call on this executor throws
            // RejectedExecutionException.
            executorService.shutdownNow();
        }
    }

    public void resolveSingleTargetAsync(String targetPayload, String serverName, SingleExtractorCallback callback) {
        // The callback runs on the worker thread and not on the UI thread, so UI changes must be
        // posted back.
        executorService.execute(() -> runResolveSingleTarget(this, targetPayload, serverName, callback));
    }

    public void fetchTargets(String tmdbId, TargetsCallback callback) {
        // The task goes on the same worker queue, so it waits behind any resolve that is already
        // pending.
        executorService.execute(new DramaCallbackTask(this, tmdbId, callback, 1));
    }
}
