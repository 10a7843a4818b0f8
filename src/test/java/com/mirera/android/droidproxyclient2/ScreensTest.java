/*
 * Robolectric checks of three small screens: the instructions' proceed button, the how-to video
 * button and the splash screen when trouble-updating was clicked. Each test sets the static flags
 * it depends on before building the activity, and the last test resets its flag in finally so
 * later tests do not see it.
 */
package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Makes the intent resolve to an activity of packageName, named packageName + ".Viewer" (for
     * "com.example.player", "com.example.player.Viewer"). Once checkActivities(true) is set, an
     * intent with no such entry cannot be started.
     */
    private static void canOpen(Intent intent, String packageName) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, resolve);
    }

    @Test
    public void proceedingFromTheInstructionsOpensTheMainScreen() {
        // Cleared first, so the later assertTrue proves that the click set it.
        VPNOnOffActivity.isFromInstructionsActivity = false;
        HowToOperateActivity howTo = Robolectric.buildActivity(HowToOperateActivity.class).setup().get();
        howTo.findViewById(R.id.proceed).performClick();
        assertEquals(VPNOnOffActivity.class.getName(), shadowOf(howTo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(VPNOnOffActivity.isFromInstructionsActivity);
    }

    @Test
    public void theHowToVideoOpensInChromeElseInAnyViewer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        QuickSettingsInstructions screen = Robolectric.buildActivity(QuickSettingsInstructions.class).setup().get();
        Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("https://media.example/android/QuickSettings.mp4"));
        canOpen(video, "com.example.player");

        // Only the generic viewer is registered here, so the screen starts the video with no
        // package set.
        screen.findViewById(R.id.v5glogoQuickSettings).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNull(opened.getPackage());

        // The intent is copied before setPackage, so video itself keeps no package. Once Chrome
        // resolves, the next click targets it.
        canOpen(new Intent(video).setPackage("com.android.chrome"), "com.android.chrome");
        screen.findViewById(R.id.v5glogoQuickSettings).performClick();
        assertEquals("com.android.chrome", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void noNextScreenWhenTroubleUpdatingWasClicked() {
        DroidProxyActivity.isTroubleUpdatingClicked = true;
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // Three seconds is past the splash delay, so any next screen would have been started
            // by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertTrue(splash.isFinishing());
            // Even with no next screen, this text still opens the store page checked below.
            splash.findViewById(R.id.textViewSplash2).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=com.adara.networktools",
                    shadowOf(splash).getNextStartedActivity().getDataString());
        } finally {
            DroidProxyActivity.isTroubleUpdatingClicked = false;
        }
    }
}
