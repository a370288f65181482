package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import androidx.lifecycle.LifecycleOwner;

/**
 * Shows or hides ad WebViews according to premium status and manages their periodic reload tasks.
 */
public class AdsterraHelper {

    /**
     * 4 * 60 * 1000 = 240000 ms, which is four minutes.
     */
    private static final long RELOAD_INTERVAL_MS = 4 * 60 * 1000;
    /**
     * stopAutoReload cancels tasks on this handler, so reload tasks must be posted to it to be
     * cancellable.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a discarded WebView be collected without an explicit stop. The map holds at
     * most one task per view.
     */
    private static final WeakHashMap<WebView, Runnable> reloadTasks = new WeakHashMap<>();

    static { System.loadLibrary("reezn"); }

    public static void handleBannerPremiumChange(WebView bannerAdView, View bannerAdPlaceholder, Boolean isPremium) {
        updateBannerVisibility(bannerAdView, bannerAdPlaceholder, isPremium);
    }

    public static void handleMercPremiumChange(WebView mercAdView, View mercAdPlaceholder, Boolean isPremium) {
        updateMercVisibility(mercAdView, mercAdPlaceholder, isPremium);
    }

    private static native String getBannerScriptNative();
    private static native String getMercScriptNative();

    /**
     * Premium hides both views, cancels reloads and blanks the page. Otherwise both views are
     * shown and loading starts. A null isPremium counts as not premium.
     */
    private static void updateBannerVisibility(WebView bannerAdView, View bannerAdPlaceholder, Boolean isPremium) {
        if (Boolean.TRUE.equals(isPremium)) {
            stopAutoReload(bannerAdView);
            if (bannerAdPlaceholder != null) bannerAdPlaceholder.setVisibility(View.GONE);
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.GONE);
                // Loading a blank page stops the content still running in the hidden view.
                bannerAdView.loadUrl("about:blank");
            }
        } else {
            if (bannerAdPlaceholder != null) bannerAdPlaceholder.setVisibility(View.VISIBLE);
            if (bannerAdView != null) bannerAdView.setVisibility(View.VISIBLE);
            loadBanner(bannerAdView);
        }
    }

    /**
     * Same rules as updateBannerVisibility, applied to the second ad slot.
     */
    private static void updateMercVisibility(WebView mercAdView, View mercAdPlaceholder, Boolean isPremium) {
        if (Boolean.TRUE.equals(isPremium)) {
            stopAutoReload(mercAdView);
            if (mercAdPlaceholder != null) mercAdPlaceholder.setVisibility(View.GONE);
            if (mercAdView != null) {
                mercAdView.setVisibility(View.GONE);
                mercAdView.loadUrl("about:blank");
            }
        } else {
            if (mercAdPlaceholder != null) mercAdPlaceholder.setVisibility(View.VISIBLE);
            if (mercAdView != null) mercAdView.setVisibility(View.VISIBLE);
            loadMerc(mercAdView);
        }
    }

    public static void loadBanner(WebView webView) { return; }
    /**
     * The same script string is used for the first load and for every scheduled reload.
     */
    public static void loadMerc(WebView webView) {
        String script = getMercScriptNative();
        setupAndLoad(webView, script);
        startAutoReload(webView, script);
    }

    private static void setupAndLoad(WebView webView, String adsScript) {
        if (webView == null || adsScript == null || adsScript.isEmpty()) return;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new PopupBlockingChromeClient());
        webView.setWebViewClient(new AdWebViewClient(webView.getContext()));
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body style=\"margin:0;padding:0;background:transparent;\">" + adsScript + "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    static void reload(WebView webView, String adsScript) {
        setupAndLoad(webView, adsScript);
        startAutoReload(webView, adsScript);
    }

    /**
     * Each premium value delivered while the owner is active re-runs the visibility update.
     */
    public static void setupBanner(WebView bannerAdView, LifecycleOwner lifecycleOwner, View bannerAdPlaceholder) {
        PremiumManager.getInstance().getPremiumStatus().observe(lifecycleOwner,
                isPremium -> handleBannerPremiumChange(bannerAdView, bannerAdPlaceholder, (Boolean) isPremium));
    }

    public static void setupMerc(WebView mercAdView, LifecycleOwner lifecycleOwner, View mercAdPlaceholder) {
        PremiumManager.getInstance().getPremiumStatus().observe(lifecycleOwner,
                isPremium -> handleMercPremiumChange(mercAdView, mercAdPlaceholder, (Boolean) isPremium));
    }

    private static void startAutoReload(WebView webView, String scriptUrl) {
        if (webView == null) return;
        stopAutoReload(webView);
        Runnable task = new ReloadTask(new WeakReference<>(webView), scriptUrl);
        reloadTasks.put(webView, task);
        mainHandler.postDelayed(task, RELOAD_INTERVAL_MS);
    }

    /**
     * A null view, or a view with no scheduled task, is ignored.
     */
    private static void stopAutoReload(WebView webView) {
        if (webView == null) return;
        // The task is removed from the map before it is cancelled, so a second stop finds nothing
        // to cancel.
        Runnable task = reloadTasks.remove(webView);
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
    }

    /**
     * Reload task. It holds the WebView weakly, so a pending task does not keep a discarded view
     * alive.
     */
    static class ReloadTask implements Runnable {
        final WeakReference webViewRef;
        final String script;

        public ReloadTask(WeakReference webViewRef, String script) {
            this.webViewRef = webViewRef;
            this.script = script;
        }

        @Override
        public void run() {
            WebView webView = (WebView) webViewRef.get();
            // A collected or hidden view is not reloaded, and its reload chain ends here.
            if (webView == null || webView.getVisibility() != View.VISIBLE) return;
            AdsterraHelper.reload(webView, script);
        }
    }

    static class PopupBlockingChromeClient extends WebChromeClient {
        public PopupBlockingChromeClient() {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message result) {
            // Returning false refuses every request from page content to open a new window.
            return false;
        }
    }

    /**
     * WebViewClient for ad views.
     */
    static class AdWebViewClient extends WebViewClient {
        final Context context;

        public AdWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The ad view never navigates away; a link the user taps opens in the browser.
            if (request.hasGesture()) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
            }
            return true;
        }

        /**
         * Load errors are ignored; the view is left as it is and no retry is made here.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }

        /**
         * Under the WebViewClient contract, a null response lets the WebView load the request itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return null;
        }
    }
}
