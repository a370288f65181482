/*
 * Loads the native library "reezn" when this class first initialises; apiKey is implemented there.
 */
package com.norrotec.rplayer.models;

public class Keys {
    static {
        System.loadLibrary("reezn");
    }

    public static native String apiKey();
}
