/*
 * Hosts the settings screen and the test-mode switch logic. onCreate puts SettingsFragment in the
 * settings container. The fragment watches the testMode preference and either reverts the switch
 * with a toast, when connectivity, the service state or the required tools package rule the change
 * out, or starts a TestModeAsyncTask. Reverts go through ignore_notification, which marks the next
 * change notification as one the code caused itself. The static testMode also makes onBackPressed
 * refuse to leave while test mode is on, and provisioningTestMode runs httpthread runnables on the
 * static htProd or htTest threads.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class SettingsActivity extends AppCompatActivity {
    
    private final static String TAG = "SettingsActivity";
    Button button;
    String ip;
    public static ArrayList<InstalledAppsAdapter.AppInfo> selected_app_list_backup = new ArrayList<>();
    public static CountDownLatch latch;
    public static Boolean testMode = false;
    /**
     * Threads started by provisioningTestMode, one per mode; a new call replaces the reference
     * without touching a thread started earlier.
     */
    public static Thread htTest = null;
    public static Thread htProd = null;

    String appMode = null;
    /**
     * Set just before each programmatic pref.setChecked revert, so that the change notification it
     * causes is skipped once.
     */
    public static boolean ignore_notification = false;
    /**
     * Package that must be installed before test mode can be switched on; it is also the app whose
     * store page onMoreAppsClicked opens.
     */
    public static String  packageName = "com.adara.networktools";
    public static TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Preference.OnPreferenceChangeListener preference_listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        };
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses and clears the startup and shutdown dialogs held in other classes' static
        // fields when this screen pauses; clearing startUpDialog also makes
        // StartServiceAsyncTask's counter thread skip its own dismiss.
        if(StartServiceAsyncTask.startUpDialog!=null){
            StartServiceAsyncTask.startUpDialog.dismiss();
            StartServiceAsyncTask.startUpDialog=null;
        }
        if(VPNOnOffActivity.shutDownDialog!=null){
            VPNOnOffActivity.shutDownDialog.dismiss();
            VPNOnOffActivity.shutDownDialog=null;
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.w(TAG, " in settings activity on options items selected");
        // The up arrow, enabled in onCreate, just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reacts to changes of the testMode switch. The listener is registered in onCreatePreferences
     * and onResume, and unregistered in onPause.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        SwitchPreference pref;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);
            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();

            sp.registerOnSharedPreferenceChangeListener(this);

            pref = findPreference("testMode");

            // Any service_status other than 0 shows the switch unchecked when the screen is built.
            if (DroidProxyActivity.service_status!=0){
                pref.setChecked(false);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


            Log.w("shared","In on shared preference changes , key = "+key);

            if (key.equals("testMode")) {

                // This is read before the ignore check, so a swallowed notification still leaves
                // testMode equal to the switch's reverted value.
                testMode = sharedPreferences.getBoolean("testMode",false);
                Log.w("shared ","check box value is in on shared preference "+testMode);
                FragmentActivity act = getActivity();
                // Consumes the flag: this notification came from a revert below, so nothing else
                // runs.
                if (ignore_notification) {

                    ignore_notification = false;
                    return;
                } else if (DroidProxyService.vpn_no_connectivity){
                    ignore_notification = true;
                    if (testMode){
                        pref.setChecked(false);
                    } else {
                        pref.setChecked(true);
                    }

                    Toast.makeText(act, "Please check your internet connectivity, TestMode configuration can't be changed",Toast.LENGTH_SHORT).show();
                } else if (testMode == true) {
                    // A service_status of 0 blocks switching on, and both testMode and the switch
                    // are set back to false.
                    if (DroidProxyActivity.service_status == 0) {
                        Toast.makeText(act,"Please turn OFF Acceleration service first. ",Toast.LENGTH_SHORT).show();
                        testMode = false;
                        ignore_notification = true;
                        pref.setChecked(false);
                    }else {
                        // The tools package must be installed; if it is not, the switch is
                        // reverted and the notification that follows resets testMode to false.
                        boolean packageInstalled = isPackageInstalled(packageName,act);
                        if(!packageInstalled) {
                            ignore_notification = true;
                            pref.setChecked(false);
                            Toast.makeText(act, "Please install Example Mobile Tools App from Play Store",Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Both directions build the task with the same arguments; only the static
                        // testMode set above tells them apart.
                        TestModeAsyncTask testModeAsyncTask = new TestModeAsyncTask(act,false);
                        testModeAsyncTask.execute(null,null);
                    }
                } else if (testMode == false){
                    TestModeAsyncTask testModeAsyncTask = new TestModeAsyncTask(act,false);
                    testModeAsyncTask.execute(null,null);
                }
            }
        }
    }

    public static void provisioningTestMode(Context context, boolean hostAvailabilityFlag, String mode) {
        httpthread h = new httpthread(context, hostAvailabilityFlag, mode);
        // Modes are compared with ==, so only a reference to the same string, such as the literal
        // "PROD", matches; an equal string built at run time, or any other mode, starts no thread
        // and leaves both fields unchanged.
        if (mode == "PROD") {
            htProd = new Thread(h);
            htProd.start();
        }
        if (mode == "TEST") {
            htTest = new Thread(h);
            htTest.start();
        }
    }

    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package this app cannot find,
            // which becomes false.
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onMoreAppsClicked(View view) {

        final Button button = findViewById(R.id.amt);

        // Acts only for the amt button, and opens the store page through VPNOnOffActivity's static
        // instance.
        if(view == button){
            VPNOnOffActivity.getInstance().goToUrl("https://play.google.com/store/apps/details?id=com.adara.networktools");

        }

    }

    @Override
    public void onBackPressed() {
        // While testMode is true, back only shows a toast; test mode has to be switched off in the
        // fragment first.
        if (testMode){
            Toast.makeText(this, "Please turn OFF Test Mode to go back",Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

}
