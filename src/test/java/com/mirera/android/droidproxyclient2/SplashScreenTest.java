/*
 * One test of first and later launches of the splash screen. After its three-second delay, the
 * first splash goes to DNS setup, whose proceed button opens the main screen. A splash built after
 * that run goes straight to the main screen.
 */
package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Class name of the next started activity. It fails with a NullPointerException if none was
     * started.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstOpenGoesToDnsSetUpAndLaterOpensToTheMainScreen() {
        SplashScreen first = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Three seconds of looper time carries the splash past its delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DnsSetUpActivity.class.getName(), nextScreen(first));

        DnsSetUpActivity setUp = Robolectric.buildActivity(DnsSetUpActivity.class).setup().get();
        setUp.findViewById(R.id.proceed).performClick();
        assertEquals(VPNOnOffActivity.class.getName(), nextScreen(setUp));

        SplashScreen later = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(VPNOnOffActivity.class.getName(), nextScreen(later));
    }
}
