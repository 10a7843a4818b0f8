package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;

/**
 * Switches test mode on or off. doInBackground provisions the two VPN IPs one after the other,
 * waiting on each provisioning thread. onPostExecute then swaps the selected app list and starts
 * or stops the service.
 */
public class TestModeAsyncTask extends AsyncTask  {

    private Activity activity;
    private static final String TAG = "TestModeAsyncTask";
    public static CountDownLatch latch;

    public TestModeAsyncTask(Activity activity, boolean dispProgress) {
        this.activity=activity;
    }
    @Override
    protected void onPreExecute() {

        if(SettingsActivity.testMode) {
            Toast.makeText(activity, "Turning TestMode ON", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "Turning TestMode OFF", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected Object doInBackground(Object[] objects) {

        // In TestMode: provision the PROD VPNIP, then provision the TEST VPNIP

        if(SettingsActivity.testMode) {

            // provisioning of Prod VPNIP
            SettingsActivity.provisioningTestMode(activity, true, "PROD");
            // A null thread means nothing was started, so there is no wait. On interrupt the stack
            // trace is printed and the next step runs anyway.
            if (SettingsActivity.htProd != null) {
                try {
                    SettingsActivity.htProd.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // start provisioning of Test VPNIP
            SettingsActivity.provisioningTestMode(activity, false, "TEST");

            if (SettingsActivity.htTest != null) {
                try {
                    SettingsActivity.htTest.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } else {
            //first brigdown the test vpnip and change vpnip as prod

            // run here, not queued behind this task, so the bring-down comes first
            new vpnIpActivationAsyncTask(activity, false, "TEST").doInBackground(null);
            // provisioning of TEST VPNIp
            SettingsActivity.provisioningTestMode(activity, true, "TEST");

            if (SettingsActivity.htTest != null) {
                try {
                    SettingsActivity.htTest.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared after TEST is provisioned and before PROD provisioning begins.
            VPNOnOffActivity.isProvisioned = false;
            // start provisioning of PROD VPNIP
            SettingsActivity.provisioningTestMode(activity, false, "PROD");
            if (SettingsActivity.htProd != null) {
                try {
                    SettingsActivity.htProd.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread once both provisioning steps in doInBackground have returned.
     */
    @Override
    protected void onPostExecute(Object o) {
        // bring the service up for the test app only, or restore the selected apps and stop it

        if(SettingsActivity.testMode) {
            // first backup prod vpnip selected apps
            SettingsActivity.selected_app_list_backup.clear();
            // The backup is overwritten every time test mode turns on, so it holds whatever list
            // was selected at that moment.
            SettingsActivity.selected_app_list_backup.addAll(DroidProxyActivity.selected_app_list);
            Log.w("shared","size of selectedapplist backup = "+ SettingsActivity.selected_app_list_backup.size());
            DroidProxyActivity.selected_app_list.clear();

                // After this, selected_app_list holds only SettingsActivity.packageName, which is
                // the app the test service will route.
                InstalledAppsAdapter.AppsManager appsManager = new InstalledAppsAdapter.AppsManager(activity);
                // AppInfo describing this app
                InstalledAppsAdapter.AppInfo appInfo = new InstalledAppsAdapter.AppInfo();
                // get the app name, package, UID and icon by calling the getApplicationLabelByPackageName(), getApplicationIconByPackageName, getUIDByPackageName and setAppIcon method
                appInfo.setAppName(appsManager.getApplicationLabelByPackageName(SettingsActivity.packageName));
                appInfo.setAppPackage(SettingsActivity.packageName);
                appInfo.setAppUID(appsManager.getUIDByPackageName(SettingsActivity.packageName));
                appInfo.setAppIcon(appsManager.getAppIconByPackageName(SettingsActivity.packageName));
                DroidProxyActivity.selected_app_list.add(appInfo);
            Log.w("Settings Activity", "selected app list size in Settings = " +DroidProxyActivity.selected_app_list.size());

            //bring up the vpn test ip service
            new StartServiceAsyncTask(activity,false).execute(null,null);


        } else {
            // The list is restored whether or not the service runs; a backup is there only once
            // test mode went on in this run of the app.
            Log.w("shared", "size of selected applist backup = " + SettingsActivity.selected_app_list_backup.size());
            if (!SettingsActivity.selected_app_list_backup.isEmpty()) {
                DroidProxyActivity.selected_app_list.clear();
                DroidProxyActivity.selected_app_list.addAll(SettingsActivity.selected_app_list_backup);
            }
            // service status 0 = on: only then is the service stopped
            if (DroidProxyActivity.service_status == 0) {
                new StopServiceAsyncTask(activity).execute(null, null);
            }
        }
    }
}
