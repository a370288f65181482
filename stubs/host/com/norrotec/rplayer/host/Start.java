package com.norrotec.rplayer.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrotec.rplayer.stub.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (the host's part only, a stand-in for the device): starts the local replacement server, launches the
 * manifest's launcher activity under Robolectric as Android would, prints the texts of its first screen and writes a
 * PNG screenshot of it to target/start-screen.png.
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        // --guest: start as a user who skipped the login on the landing screen
        for (String arg : args) {
            if (arg.equals("--guest")) System.setProperty("rplayer.start.guest", "true");
        }
        LocalServer.start(Integer.getInteger("rplayer.port", 8642));
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The launcher activity named by the manifest's MAIN/LAUNCHER intent filter. */
    static String launcherActivity() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher activity = Pattern.compile("<activity\\b[^>]*?android:name=\"([^\"]+)\"[^>]*?(?<!/)>(.*?)</activity>",
                Pattern.DOTALL).matcher(manifest);
        while (activity.find()) {
            // Only the LAUNCHER category is checked, not the MAIN action that Android also
            // requires. The first matching activity in file order wins, and a name starting with a
            // dot gets the package prefix.
            if (activity.group(2).contains("android.intent.category.LAUNCHER")) {
                String name = activity.group(1);
                return name.startsWith(".") ? "com.norrotec.rplayer" + name : name;
            }
        }
        throw new IllegalStateException("the manifest names no launcher activity yet");
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Class<? extends Activity> type = Class.forName(launcherActivity()).asSubclass(Activity.class);
            if (Boolean.getBoolean("rplayer.start.guest")) {
                // the flag LandingActivity's skip saves
                RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                        .edit().putBoolean("skipped_login", true).apply();
            }
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            // the launcher may hand on to another screen, as Android would start it
            Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(root, "  ");
            // The screen is measured and drawn at a fixed 1080x1920, not at a real display's size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
