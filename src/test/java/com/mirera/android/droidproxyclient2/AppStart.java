/*
 * Works as a walkthrough rather than a check: it asserts nothing, and its output is what it prints
 * plus the PNG it writes. start advances the main looper past the splash screen, builds each
 * recorded next activity by hand because Robolectric does not launch them, clicks through the DNS
 * setup screen when that one comes up, and waits for provisioning and the RSS feed before printing
 * and capturing the main screen.
 */
package com.mirera.android.droidproxyclient2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirera.android.droidproxyclient2.stubs.AndroidSystem;
import com.mirera.android.droidproxyclient2.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app from its launcher activity, SplashScreen, with the stand-in servers running,
 * follows the screens that it opens, prints the texts that each shows and writes a screenshot of
 * the main screen to target/main-screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIns.start();
        AndroidSystem system = new AndroidSystem();
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        print(screen);
        // Three seconds of looper time let the splash screen get to starting its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen = open(shadowOf(screen).getNextStartedActivity());
        if (screen instanceof DnsSetUpActivity) {
            print(screen);
            screen.findViewById(R.id.proceed).performClick();
            screen = open(shadowOf(screen).getNextStartedActivity());
        }
        // The result is ignored, so after 30 s the screen is printed in whatever state it reached;
        // the extra second lets pending updates land.
        system.runUntil(() -> VPNOnOffActivity.isProvisioned && !VPNOnOffActivity.rssFeedList.isEmpty(), 30000);
        system.runUntil(() -> false, 1000);
        print(screen);
        screenshot(screen, "target/main-screen.png");
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Resolves the recorded component name to an Activity class and builds it with the same
        // intent, so it sees the same extras.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void print(Activity screen) {
        View root = screen.getWindow().getDecorView();
        layout(root, 1080);
        System.out.println("== " + screen.getClass().getSimpleName());
        print(root);
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void layout(View root, int width) {
        // Width is fixed at the given pixels while height is left unspecified, so the tree takes
        // whatever height its content needs.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    private static void screenshot(Activity screen, String file) throws Exception {
        View root = screen.findViewById(android.R.id.content).getRootView();
        layout(root, 1080);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painted white first so transparent areas appear white in the PNG; PNG is lossless, so
        // the quality 100 is ignored.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
