package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.util.ReflectionHelpers;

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
    public void aFirstTimeInviteeOpeningTheSharedLinkRecordsTheReferrerAndReadsTheCountBack() {
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String referrer = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Uri shared = Uri.parse(AppTestSupport.text(referral, R.id.text1));
        // the invitee's fresh install: nobody is signed in yet
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);

        testReferrer.numReferrals = -1;
        Robolectric.buildActivity(testReferrer.class, new Intent(Intent.ACTION_VIEW, shared)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(referrer, testReferrer.referrerUid);
        assertEquals(0, testReferrer.numReferrals);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotEquals(referrer, uid);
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
        assertEquals(referrer, ((Map<?, ?>) user.get()).get("referred_by"));

        FirebaseDatabase.getInstance().getReference("users").child(uid).child("no_of_referrals").setValue(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, testReferrer.numReferrals);
    }
}
