package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide singleton backed by the native library that is loaded when the class initializes.
 */
public class CryptoManager {
    private static CryptoManager instance;

    private final Context context;

    static { System.loadLibrary("reezn"); }
    /**
     * Stores the application context, so the singleton never holds an Activity.
     */
    private CryptoManager(Context context) { this.context = context.getApplicationContext(); }

    private native String getAesKeyNative(Context context);
    public native boolean isDeveloperDeviceNative(String currentId);

    /**
     * Synchronized so that concurrent first calls create a single instance. Contexts passed after
     * the first call are ignored.
     */
    public static synchronized CryptoManager getInstance(Context context) {
        if (instance == null) instance = new CryptoManager(context);
        return instance;
    }

    public String decrypt(String base64UrlEncodedPayload) {
        // The payload is base64url(IV of 12 bytes + AES-GCM ciphertext with its tag). Anything
        // that does not decrypt with the key gives null.
        try {
            byte[] data = Base64.decode(base64UrlEncodedPayload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (data.length <= 12) return null;
            byte[] key = getAesKeyNative(context).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
