package com.norrotec.rplayer.helpers;

/**
 * The native library is loaded when the class initializes, before any native method here can run.
 */
public class DomainHelper {

    static {
        System.loadLibrary("reezn");
    }

    public static native boolean unlockVaultNative(String argStr, String configFile);

    public static native String getConfigUrlNative();
    public static native String getProCheckUrlNative();
    public static native String getApiBaseUrlNative();
}
