/*
 * Activity that reads a Firebase dynamic link when it is created. When the link carries an
 * invitedby parameter that reads as true, it signs in anonymously and writes the referrer into a
 * users record keyed by the new uid. A listener on that record then keeps numReferrals in step
 * with no_of_referrals. The static deferUser posts an empty deferralInfo object to a Google Play
 * Android Publisher subscriptions endpoint.
 */
package com.mirera.android.droidproxyclient2;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class testReferrer extends AppCompatActivity {
    /**
     * Static, so the last referrer read by any instance is kept for the process; it is set only by
     * the dynamic-link success callback.
     */
    public static String referrerUid;
    public DatabaseReference userRecord;
    /**
     * Updated by the database listener each time no_of_referrals changes, and stays 0 until the
     * first read that has that key.
     */
    public static long numReferrals;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_referrer);
        Log.w("CVM ", "after user validated");
        // The link lookup is asynchronous, so the code after this chain runs before either
        // listener fires, and a userRecord set there can later be replaced by the anonymous
        // sign-in callback.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Log.w("CVM link", "we have a dynamic link");
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            Log.w("CVM ", "1");
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        Log.w("CVM ", "2");
                        // ret1 to ret3 are only logged; the decision below tests the link again on
                        // its own.
                        Boolean ret1 = (FirebaseAuth.getInstance().getCurrentUser() == null);
                        Boolean ret2 = (deepLink != null);
                        Boolean ret3 = (deepLink != null) && deepLink.getBooleanQueryParameter("invitedby", false);
                        Log.w("CVM ", "ret1, ret2, ret3 = "+ret1+ret2+ret3);

                        // getBooleanQueryParameter treats any value except false or 0 as true, so
                        // invitedby=abc123 passes and abc123 becomes the referrer, while
                        // invitedby=0 or a missing parameter skips the sign-in.
                        if ((deepLink != null) && deepLink.getBooleanQueryParameter("invitedby", false)) {
                            Log.w("CVM ", "3");
                            referrerUid = deepLink.getQueryParameter("invitedby");
                            Log.w("CVM", "referrer uid = " + referrerUid);
                            createAnonymousAccountWithReferrerInfo(referrerUid);
                        }
                        Log.w("CVM ", "4");
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("FAILURE", "we couldnt receive dynamic link");
                    }
                });
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference("test");
        // Only a user who is already signed in gets userRecord here; otherwise it stays null until
        // an anonymous sign-in succeeds.
        if(user != null) {
            Log.w("CVM ", "if use != null");
            userRecord = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());
        }
    }

    private void createAnonymousAccountWithReferrerInfo(final String referrerUid) {
        Log.w("CVM", " updating referrer uid in database");
        // Only a success listener is attached, so a failed sign-in writes nothing and logs
        // nothing.
        FirebaseAuth.getInstance().signInAnonymously()
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        Log.w("CVM ", "5");
                        userRecord = FirebaseDatabase.getInstance().getReference().child("users")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

                        // referred_by holds the referrer uid and no_of_referrals starts at 0;
                        // these are two separate setValue calls, not one atomic update.
                        userRecord.child("referred_by").setValue(referrerUid);
                        userRecord.child("no_of_referrals").setValue(0);

                        // No removal of this listener appears here, so it keeps firing on every
                        // change to the record, not only on the first read.
                        userRecord.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // This method is called once with the initial value and again
                                // whenever data at this location is updated.
                                Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();
                                // the record, or its count, may not be there (yet)
                                if (value == null || value.get("no_of_referrals") == null) {
                                    return;
                                }
                                Log.d("CVM database", "Value is: " + value.get("no_of_referrals"));
                                // Realtime Database returns whole numbers as Long, so this cast
                                // holds for an integer count such as 0; a fractional value would
                                // arrive as Double instead.
                                numReferrals = (Long)value.get("no_of_referrals");
                                Log.w("CVM ", "numreferrals" + numReferrals);
                                // The branch only logs; starting from a count of 0, it is reached
                                // only once the stored count is 6 or more.
                                if(numReferrals > 5) {
                                    Log.w("CVM ", "test in numreferrals >0" );
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                // Failed to read value
                                Log.w("CVM database", "Failed to read value.", error.toException());
                            }
                        });
                    }
                });
    }

    /**
     * Runs the network call on the calling thread, so on Android it must not be called from the
     * main thread, where NetworkOnMainThreadException is thrown.
     */
    public static void deferUser() {

        try {
            URL url = new URL("https://www.googleapis.com/androidpublisher/v3/applications/YOUR_APP_PACKAGE_NAME/purchases/subscriptions/test_subscription1/tokens/YOUR_ACCESS_TOKEN:cancel");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParam = new JSONObject();
            JSONObject deferralInfo = new JSONObject();
            // The request body is an object whose one member, deferralInfo, is itself an empty
            // object.
            jsonParam.put("deferralInfo", deferralInfo);

            Log.i("JSON", jsonParam.toString());
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(jsonParam.toString());

            os.flush();
            os.close();

            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG", conn.getResponseMessage());

            // Only a 200 status is logged as success; other statuses are just logged above, and
            // any exception is printed and swallowed.
            if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                Log.w("STATUS", "provisioning successful");
            }
            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
