package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.mirera.android.droidproxyclient2.stubs.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void theDialogOpensTheBillingScreenThatAsksTheStoreForTheProduct() throws Exception {
        PlayStore store = PlayStore.install();
        VPNOnOffActivity main = Robolectric.buildActivity(VPNOnOffActivity.class).setup().get();
        main.subscriptionDialog("Subscribe?", main, "gold_susbcription");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent billing = shadowOf(main).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());

        Robolectric.buildActivity(BillingActivity.class, billing).setup();
        // Each round drains the main looper and then sleeps 100 ms in real time, so that work on
        // other threads can finish. There are at most 100 rounds, about 10 s, and the loop stops
        // once a call names the product.
        for (int i = 0; i < 100 && store.calls.stream().noneMatch(c -> c.contains("gold_susbcription")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(store.calls.stream().anyMatch(c -> c.contains("gold_susbcription")));
    }

    @Test
    public void withoutAStoreNothingIsPaid() {
        // Set to true first, so the final assertFalse proves that billing cleared it.
        DroidProxyActivity.isGoldTierSubscribed = true;
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Advances looper time 100 ms per round, for up to 100 rounds, until billing has cleared
        // the flag.
        for (int i = 0; i < 100 && DroidProxyActivity.isGoldTierSubscribed; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(billing.getString(R.string.billing_unavailable), AppTestSupport.text(billing, R.id.billing_status));
        assertFalse(DroidProxyActivity.isGoldTierSubscribed);
        assertFalse(DroidProxyActivity.isPlatinumTierSubscribed);
    }

    /**
     * Fires the completion listener directly, with a null player, and reports which screen the
     * video then starts.
     */
    private static String afterVideo() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        shadowOf((VideoView) video.findViewById(R.id.videoView1)).getOnCompletionListener().onCompletion(null);
        return shadowOf(video).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theVideoPlaysAgainWhenTheUserComesBack() {
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class).setup();
        video.pause().stop().restart().start().resume();
        // A START state after the lifecycle round trip shows that playback was started again on
        // resume.
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) video.get().findViewById(R.id.videoView1)).getCurrentVideoState());
    }

    @Test
    public void theVideoLeadsSubscribersToTheMainScreenAndOthersToBilling() {
        // With both tiers off, the video leads to billing; with platinum on, it leads to the main
        // screen. The flag is reset in finally.
        DroidProxyActivity.isGoldTierSubscribed = false;
        DroidProxyActivity.isPlatinumTierSubscribed = false;
        assertEquals(BillingActivity.class.getName(), afterVideo());
        DroidProxyActivity.isPlatinumTierSubscribed = true;
        try {
            assertEquals(VPNOnOffActivity.class.getName(), afterVideo());
        } finally {
            DroidProxyActivity.isPlatinumTierSubscribed = false;
        }
    }
}
