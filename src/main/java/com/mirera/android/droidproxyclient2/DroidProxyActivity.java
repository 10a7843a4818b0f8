/*
 * Keeps app-wide state in static fields that other screens and services read and write, and starts
 * the VPN. On create it loads that state through setUp, obtains VPN consent through
 * VpnService.prepare, and on consent runs StartServiceAsyncTask. setUp must run before
 * dpActivityHandler can show anything, since the handler needs the stored application context. The
 * first-open flag lives in the same shared preferences file that VPNOnOffActivity uses, under
 * PREF_FIRST_OPEN_DONE.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the state shared by the app's screens and services, and connects: it asks for the VPN
 * consent and then runs StartServiceAsyncTask.
 */
public class DroidProxyActivity extends AppCompatActivity {

    private static final String TAG = "DroidProxyActivity";
    private static final int VPN_CONSENT_REQUEST = 0;
    private static final String PREF_FIRST_OPEN_DONE = "firstOpenDone";

    // service status: 0 = on, -1 = off, -2 = error
    public static int service_status = -1;
    public static ArrayList<InstalledAppsAdapter.AppInfo> selected_app_list = new ArrayList<>();
    public static ArrayList<InstalledAppsFavoriteAdapter.AppInfo> favorite_selected_app_list = new ArrayList<>();
    public static HashMap<Integer, String> selected_uid_list = new HashMap<>();
    public static HashMap<Integer, String> selected_uid_list_fav = new HashMap<>();
    public static boolean selected_all = false;
    public static boolean isGoldTierSubscribed = false;
    public static boolean isPlatinumTierSubscribed = false;
    public static boolean firstOpenAfterInstall = false;
    public static boolean isTroubleUpdatingClicked = false;
    public static boolean isOvsdbStarted = false;
    public static String token;
    public static String deviceIDFromUtils;
    /**
     * The application context outlives any single activity, so the handler can still toast after
     * the screen that called setUp is gone.
     */
    private static Context appContext;

    // Shows msg.obj as text, or else the string whose id is msg.what, as a toast.
    public static Handler dpActivityHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages posted before setUp are dropped.
            if (appContext == null) {
                return;
            }
            // When msg.obj is absent, msg.what must be a string resource id, or getString throws.
            String text = msg.obj != null ? msg.obj.toString() : appContext.getString(msg.what);
            Log.w(TAG, "message: " + text);
            Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Keeps the application context for the toasts, reads whether this is the first open after
     * install from the flag that DnsSetUpActivity records, and takes the push token.
     */
    public static void setUp(Context context) {
        appContext = context.getApplicationContext();
        // A missing preference reads as false, so a fresh install counts as a first open until
        // recordFirstOpen stores true.
        firstOpenAfterInstall = !preferences(context).getBoolean(PREF_FIRST_OPEN_DONE, false);
        // The token arrives asynchronously; until then token keeps its previous value.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(result -> token = result);
    }

    public static void recordFirstOpen(Context context) {
        preferences(context).edit().putBoolean(PREF_FIRST_OPEN_DONE, true).apply();
        // apply writes in the background, so the in-memory flag is cleared here as well.
        firstOpenAfterInstall = false;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(VPNOnOffActivity.thisAppName, MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(this);
        // prepare returns null when consent was already given; the result path is then called
        // directly with RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, VPN_CONSENT_REQUEST);
        } else {
            onActivityResult(VPN_CONSENT_REQUEST, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests are ignored.
        if (requestCode != VPN_CONSENT_REQUEST) {
            return;
        }
        if (resultCode == RESULT_OK) {
            Log.w(TAG, "VPN consent given, starting the service");
            new StartServiceAsyncTask(this, false).execute(null, null);
        } else {
            Toast.makeText(this, R.string.vpn_consent_refused, Toast.LENGTH_LONG).show();
            // Without consent the VPN cannot start, so the screen closes.
            finish();
        }
    }
}
