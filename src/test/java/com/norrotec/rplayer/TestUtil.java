package com.norrotec.rplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.norrotec.rplayer.features.player.PlayerController;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.stub.LocalServer;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared test helpers: the local replacement server, and waiting for work done on other threads. */
public final class TestUtil {
    private TestUtil() {}

    /** Starts the local replacement server once per test JVM and points the app at it. */
    public static LocalServer server() {
        try {
            return LocalServer.start(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The media player of a player screen. */
    public static ExoPlayer player(ReeznPlayer screen) {
        return ((PlayerController) ReflectionHelpers.getField(screen, "playerController")).getPlayer();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper with the clock moving, so players play on in their own threads, until the condition holds,
     * for at most the given seconds.
     */
    public static void runClock(BooleanSupplier condition, int seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The concatenated texts of every visible TextView under the view. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
