/*
 * Builds and shares a referral link for the current user. onCreate signs in anonymously with
 * Firebase Auth. Once sign-in succeeds, it builds a short Firebase Dynamic Link around a Play
 * Store URL carrying the user's UID, shows it in text1 and stores it in shortLink. The share
 * button reads shortLink when clicked and sends a plain-text message through the system chooser,
 * so it only acts after the link task has succeeded.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public class ReferralActivity extends AppCompatActivity {

    /**
     * Null until the short-link task succeeds; it is written and read on the main thread, since
     * both the activity-bound task listener and the click handler run there.
     */
    public Uri shortLink;
    private FirebaseAuth mAuth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        // Final because the link callback below captures it to display the link.
        final TextView text = findViewById(R.id.text1);

        mAuth = FirebaseAuth.getInstance();

        // Sign-in finishes asynchronously, so the link, which carries the UID, is built once it
        // has succeeded.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // This listener only logs; the success listener chained after it does the
                        // work, so a failed sign-in leaves shortLink null.
                        if (task.isSuccessful()) {
                            // Sign in success
                            Log.d("CVM", "signInAnonymously:success");
                            FirebaseUser user = mAuth.getCurrentUser();

                        } else {
                            // If sign in fails, log the error.
                            Log.w("CVM", "signInAnonymously:failure", task.getException());

                        }
                    }
                })
                .addOnSuccessListener(this, authResult -> {
                    String userid;
                    try {
                        // getCurrentUser can return null, and the chained getUid then throws; the
                        // catch turns that into the fixed string below, which then goes into the
                        // link instead of a UID.
                        userid=FirebaseAuth.getInstance().getCurrentUser().getUid();
                    } catch (NullPointerException e) {
                        Log.w("refer", "null pointer exception in use");
                        userid="SAFE_PARCELABLE_NULL_STRING";
                    }

                    final String finalUserid = userid;

                    // The UID is the store link's invitedby parameter, which testReferrer reads.
                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                            .setLink(Uri.parse("https://play.google.com/store/apps/details?id=com.mirera.android.droidproxyclient2&invitedby="+finalUserid))
                            .setDomainUriPrefix("https://links.example")
                            // Open links with this app on Android
                            .setAndroidParameters(
                                    new DynamicLink.AndroidParameters.Builder("com.mirera.android.droidproxyclient2").build())
                            .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                            .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                                @Override
                                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                    // On failure nothing is shown and shortLink stays null, so the
                                    // button does nothing; because the listener is bound to this
                                    // activity, it is also dropped if the activity stops first,
                                    // with the same result.
                                    if (task.isSuccessful()) {
                                        shortLink = task.getResult().getShortLink();
                                        Log.w("CVM", " short link URI = "+shortLink);
                                        // The text view shows the full short link URI.
                                        text.setText(shortLink.toString());
                                        Uri flowchartLink = task.getResult().getPreviewLink();
                                    }
                                }
                            });
                });

        Button btn = findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // shortLink is read at click time. Before the link task succeeds it is null, and
                // there is nothing to share yet.
                if (shortLink == null) {
                    return;
                }
                // The shared text is this fixed message followed by the short URI.
                String msg = " Enjoy better network performance. Use my referrer link: "+shortLink;
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                // createChooser makes the user pick the target app each time instead of using a
                // saved default.
                startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        });
    }
}
