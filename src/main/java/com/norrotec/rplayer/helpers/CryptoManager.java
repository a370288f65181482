package com.norrotec.rplayer.helpers;

import android.content.Context;

import noxid.fox.sckit.VMPPBridge;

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
        return (String)VMPPBridge.invoke(8278, new Object[]{this,base64UrlEncodedPayload});
    }
}
