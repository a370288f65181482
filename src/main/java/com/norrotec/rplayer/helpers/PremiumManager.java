/*
 * Decides whether the signed-in Firebase user is premium or banned and publishes both answers as
 * LiveData. checkLicense starts a background thread that posts the user's uid to an endpoint,
 * decrypts the returned payload, checks that it names the same uid and, for premium users, hands
 * the timestamp and ticket to native code. evaluateFinalStatus then posts the results, and premium
 * also needs the native check to pass. Any failure along the way reports not premium and not
 * banned.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PremiumManager {

        static {
        // The native methods below need this library loaded; the static initializer runs before
        // the singleton field is created.
        System.loadLibrary("reezn");
    }


    private static final PremiumManager instance = new PremiumManager();

    /**
     * Neither LiveData holds a value until the first evaluateFinalStatus posts one, so observers
     * see nothing before a check completes.
     */
    private final MutableLiveData isPremium = new MutableLiveData();
    private final MutableLiveData isBanned = new MutableLiveData();

    private OkHttpClient httpClient;

    private PremiumManager() {
    }

    public static PremiumManager getInstance() {
        return instance;
    }

    /**
     * Built on first use and then reused for every status query, with 15 second connect and read
     * timeouts and the same two interceptors as the controller's secure client.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new SecurityInterceptor())
                    .addInterceptor(new FallbackDomainInterceptor())
                    .build();
        }
        return httpClient;
    }

    public LiveData<Boolean> getPremiumStatus() {
        return isPremium;
    }

    public LiveData getBannedStatus() {
        return isBanned;
    }

    public void checkLicense(final Context context) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            // With no signed-in user both flags are posted as false; the && short-circuits, so the
            // native check is not consulted.
            evaluateFinalStatus(false, false);
            return;
        }
        String uid = currentUser.getUid();
        verifyWithApi(uid, context);
    }

    private native void setPremiumTicketNative(String uid, long timestamp, String ticket);
    public native boolean isPremiumNative();

    private void verifyWithApi(String uid, Context context) {
        new Thread(() -> queryPremiumStatus(uid, context)).start();
    }

    // Entry point used by DispatchRunnable to run the status query
    public static void runStatusQuery(PremiumManager manager, String uid, Context context) {
        // Runs the query on the calling thread rather than starting one, so the caller decides
        // where the blocking request happens.
        manager.queryPremiumStatus(uid, context);
    }

    private void queryPremiumStatus(String uid, Context context) {
        boolean premium = false;
        boolean banned = false;

        try {
            JSONObject rawPayload = new JSONObject();
            rawPayload.put("uid", uid);

            RequestBody body = RequestBody.create(rawPayload.toString(), MediaType.parse("application/json; charset=utf-8"));

            String url = DomainHelper.getProCheckUrlNative();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // try-with-resources closes the response on every path; a failed HTTP status, an empty
            // payload, a null decryption or missing braces all leave both flags false.
            try (Response response = getHttpClient().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseString = response.body().string();
                    JSONObject parsedResponse = new JSONObject(responseString);

                    String encryptedPayload = parsedResponse.optString("payload", "");

                    if (!encryptedPayload.isEmpty()) {
                        String decryptedJsonStr = CryptoManager.getInstance(context).decrypt(encryptedPayload.trim());

                        if (decryptedJsonStr != null) {
                            int start = decryptedJsonStr.indexOf("{");
                            int end = decryptedJsonStr.lastIndexOf("}");

                            if (start != -1 && end != -1) {
                                // Keeps only the text from the first { to the last }, so for a
                                // decrypted string like x{"uid":"a"}y the parsed part is
                                // {"uid":"a"}.
                                decryptedJsonStr = decryptedJsonStr.substring(start, end + 1);

                                JSONObject dataObj = new JSONObject(decryptedJsonStr);
                                String returnedUid = dataObj.optString("uid", "");

                                // A payload for another uid is ignored entirely, including its ban
                                // flag; surrounding spaces on either uid don't matter.
                                if (uid.trim().equals(returnedUid.trim())) {

                                    premium = dataObj.optBoolean("isPremium", false);
                                    banned = dataObj.optBoolean("isBanned", false);

                                    if (premium) {
                                        long timestamp = dataObj.optLong("timestamp", 0L);
                                        String ticket = dataObj.optString("ticket", "");
                                        // The ticket is stored only when the server says premium;
                                        // missing fields arrive as 0 and an empty string.
                                        setPremiumTicketNative(uid, timestamp, ticket);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        evaluateFinalStatus(premium, banned);
    }

    private void evaluateFinalStatus(boolean isAdminPremium, boolean isAdminBanned) {
        // Premium needs both the server's word and a valid ticket; either alone is not enough.
        // postValue, because this runs on the query thread.
        isPremium.postValue(isAdminPremium && isPremiumNative());
        isBanned.postValue(isAdminBanned);
    }
}
