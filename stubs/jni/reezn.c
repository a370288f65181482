/*
 * Stand-in of the app's native library "reezn", which is not here. It hid the app's server addresses, keys, ad
 * scripts and the premium ticket; none of them is decoded or written out. Here:
 * - each address getter returns what a Java system property says (rplayer.server, default http://localhost:8642/,
 *   the local replacement server of stubs/server), so a setting points the app at this machine;
 * - the string decoding passes its value through (the local server serves plain values);
 * - the ad scripts frame the local server's placeholder ad page (ads/live.html);
 * - the premium ticket is never valid: isPremiumNative() is always false, and no ticket is stored.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>

static jstring prop(JNIEnv *env, const char *key, const char *def) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, def));
}

/* format filled with rplayer.server and path, unless the property named by key says otherwise */
static jstring served(JNIEnv *env, const char *key, const char *format, const char *path) {
    char buf[2048];
    jstring base = prop(env, "rplayer.server", "http://localhost:8642/");
    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    snprintf(buf, sizeof buf, format, b, path);
    (*env)->ReleaseStringUTFChars(env, base, b);
    return prop(env, key, buf);
}

static jstring url(JNIEnv *env, const char *key, const char *path) {
    return served(env, key, "%s%s", path);
}

/* the ad scripts: a frame of the local server's placeholder ad page */
static jstring ad(JNIEnv *env, const char *key) {
    return served(env, key, "<iframe src=\"%s%s\" style=\"border:0;width:100%%;height:100vh\"></iframe>", "ads/live.html");
}

#define GETTER(cls, name, key, path) \
    JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_##cls##_##name(JNIEnv *env, jclass c) { return url(env, key, path); }
#define IGETTER(cls, name, key, path) \
    JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_##cls##_##name(JNIEnv *env, jobject o) { return url(env, key, path); }

GETTER(helpers_DomainHelper, getConfigUrlNative, "rplayer.config_url", "app/config.php")
GETTER(helpers_DomainHelper, getProCheckUrlNative, "rplayer.pro_check_url", "app/pro_check.php")
GETTER(helpers_DomainHelper, getApiBaseUrlNative, "rplayer.api_base_url", "api/")
IGETTER(features_home_ContentRepository, getPrimaryDomainNative, "rplayer.primary_domain", "")
IGETTER(features_home_ContentRepository, getFallbackDomainNative, "rplayer.fallback_domain", "")

JNIEXPORT jboolean JNICALL Java_com_norrotec_rplayer_helpers_DomainHelper_unlockVaultNative(JNIEnv *env, jclass c, jstring a, jstring f) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_models_Keys_apiKey(JNIEnv *env, jclass c) {
    return prop(env, "rplayer.api_key", "local-key");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_CryptoManager_getAesKeyNative(JNIEnv *env, jobject o, jobject ctx) {
    return prop(env, "rplayer.aes_key", "local-aes-key-of-the-stand-in-32");
}

JNIEXPORT jboolean JNICALL Java_com_norrotec_rplayer_helpers_CryptoManager_isDeveloperDeviceNative(JNIEnv *env, jobject o, jstring id) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_AdsterraHelper_getBannerScriptNative(JNIEnv *env, jclass c) {
    return ad(env, "rplayer.banner_script");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_AdsterraHelper_getMercScriptNative(JNIEnv *env, jclass c) {
    return ad(env, "rplayer.merc_script");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_channels_PlaylistManager_decodeNative(JNIEnv *env, jobject o, jstring s) {
    return s;
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_channels_PlaylistManager_getDynamicClientToken(JNIEnv *env, jclass c) {
    return prop(env, "rplayer.client_token", "local-token");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_home_ContentRepository_getNorrotecPinNative(JNIEnv *env, jobject o) {
    return prop(env, "rplayer.pin", "");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_home_ContentRepository_getReeznPinNative(JNIEnv *env, jobject o) {
    return prop(env, "rplayer.pin", "");
}

/* The premium ticket is never valid: nothing is kept, and the check always says no. */
JNIEXPORT void JNICALL Java_com_norrotec_rplayer_helpers_PremiumManager_setPremiumTicketNative(JNIEnv *env, jobject o, jstring uid, jlong ts, jstring ticket) {
}

JNIEXPORT jboolean JNICALL Java_com_norrotec_rplayer_helpers_PremiumManager_isPremiumNative(JNIEnv *env, jobject o) {
    return JNI_FALSE;
}
