/*
 * Robolectric tests of the referral flow. ReferralActivity signs a user in, shows a short share
 * link in text1 and shares it on a later click. The link is checked by expanding it back through
 * FirebaseDynamicLinks. The second test then plays the invitee: it clears the signed-in user,
 * opens testReferrer with the link, and reads the invitee's record under users/<uid> to see the
 * stored referrer and the referral count. Each one-second idleFor lets delayed main-thread work,
 * such as sign-in and database callbacks, run before the asserts.
 */
package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    @Test
    public void theReferralLinkIsShownAndShared() {
        // a fresh install: nobody is signed in yet, and nothing is shared before the link is there
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // A click before the looper has run finds no link yet, so no share activity is started.
        referral.findViewById(R.id.button).performClick();
        assertNull(shadowOf(referral).getNextStartedActivity());
        // Advancing the main looper one second lets sign-in and link creation finish and fill
        // text1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String link = AppTestSupport.text(referral, R.id.text1);
        assertTrue(link.startsWith("https://links.example/"));
        // Expands the short link back to its long form, whose invitedby parameter must be the uid
        // of the user the activity signed in.
        Uri longLink = FirebaseDynamicLinks.getInstance().getDynamicLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).getResult().getLink();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), longLink.getQueryParameter("invitedby"));

        // With the link shown, the same button now starts a chooser wrapping the share intent.
        referral.findViewById(R.id.button).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void aFirstTimeInviteeOpeningTheSharedLinkRecordsTheReferrerAndReadsTheCountBack() {
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The referrer's uid and link are captured here because the sign-in is cleared just below.
        String referrer = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Uri shared = Uri.parse(AppTestSupport.text(referral, R.id.text1));
        // the invitee's fresh install: nobody is signed in yet
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);

        // -1 is a marker: the later check for 0 passes only if testReferrer wrote the count
        // itself.
        testReferrer.numReferrals = -1;
        Robolectric.buildActivity(testReferrer.class, new Intent(Intent.ACTION_VIEW, shared)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(referrer, testReferrer.referrerUid);
        assertEquals(0, testReferrer.numReferrals);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotEquals(referrer, uid);
        AtomicReference<Object> user = new AtomicReference<>();
        // Reads the invitee's node back. A node with children arrives as a Map, hence the cast
        // when checking referred_by.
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(referrer, ((Map<?, ?>) user.get()).get("referred_by"));

        // Changing no_of_referrals after the screen has opened shows that testReferrer keeps
        // listening and follows the live value, here 3.
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("no_of_referrals").setValue(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, testReferrer.numReferrals);
        // a record that is gone is no count, and no crash
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, testReferrer.numReferrals);
    }
}
