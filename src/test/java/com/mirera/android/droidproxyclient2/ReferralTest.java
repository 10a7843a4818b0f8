package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    @Test
    public void theReferralLinkIsShownAndShared() {
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String link = AppTestSupport.text(referral, R.id.text1);
        assertTrue(link.startsWith("https://links.example/"));

        referral.findViewById(R.id.button).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void anIncomingLinkRecordsTheReferrerAndReadsTheCountBack() {
        FirebaseAuth.getInstance().signInAnonymously();
        AtomicReference<Uri> shortLink = new AtomicReference<>();
        Uri longLink = Uri.parse("https://play.google.com/store/apps/details?id=com.mirera.android.droidproxyclient2&invitedby=friend42");
        com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(longLink).setDomainUriPrefix("https://links.example")
                .buildShortDynamicLink(com.google.firebase.dynamiclinks.ShortDynamicLink.Suffix.SHORT)
                .addOnSuccessListener(result -> shortLink.set(result.getShortLink()));
        shadowOf(Looper.getMainLooper()).idle();

        testReferrer.numReferrals = -1;
        Robolectric.buildActivity(testReferrer.class, new Intent(Intent.ACTION_VIEW, shortLink.get())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("friend42", testReferrer.referrerUid);
        assertEquals(0, testReferrer.numReferrals);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AtomicReference<Object> user = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("users").child(uid).addValueEventListener(
                new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        user.set(snapshot.getValue());
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("friend42", ((Map<?, ?>) user.get()).get("referred_by"));

        FirebaseDatabase.getInstance().getReference("users").child(uid).child("no_of_referrals").setValue(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, testReferrer.numReferrals);
    }
}
