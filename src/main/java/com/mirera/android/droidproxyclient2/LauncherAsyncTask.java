/*
 * Rebuilds the tray of chosen apps on the VPN on/off screen from a saved selection. doInBackground
 * reads apps_list_file.dat into DroidProxyActivity.selected_uid_list or the selected_all flag,
 * then scans installed apps into selected_app_list. onPostExecute runs on the UI thread, wraps
 * that list in a SelectionAppTrayAdapter, and shows either the tray or the "Select Apps" button
 * depending on whether anything was chosen.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class LauncherAsyncTask extends AsyncTask<Void,Void,Void> {

    private static final String TAG = "uiLauncherAsyncTack";
    private Context context;
    /**
     * Static so other code can reach the tray adapter built in the latest onPostExecute.
     */
    public static SelectionAppTrayAdapter appTrayAdapter;
    private RecyclerView.Adapter mAdapter;

    public LauncherAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // No toast is shown when the task is started from the service path.
        if(!VPNOnOffActivity.isFromStartService)
        Toast.makeText(context,"Loading app list",Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        loadapplist();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        appTrayAdapter = new SelectionAppTrayAdapter(VPNOnOffActivity.mRecyclerView, context.getApplicationContext(), DroidProxyActivity.selected_app_list);
        // Both emptiness checks look at the list that loadapplist has just filled.
        if (DroidProxyActivity.selected_app_list.size() == 0) {
            Toast.makeText(context, "No application is selected. Please select any application to accelerate. ", Toast.LENGTH_SHORT).show();
        }
        if (DroidProxyActivity.selected_app_list.size() == 0) {
            VPNOnOffActivity.mRecyclerView.setVisibility(View.GONE);
            VPNOnOffActivity.addApps.setText("(+) Select Apps");
            VPNOnOffActivity.addApps.setBackgroundResource(R.drawable.grey_dialog_bg);
            VPNOnOffActivity.addApps.setVisibility(View.VISIBLE);
        } else {
            VPNOnOffActivity.mRecyclerView.setVisibility(View.VISIBLE);
            {
                VPNOnOffActivity.mRecyclerView.setBackgroundResource(R.drawable.grey_dialog_bg);
                VPNOnOffActivity.addApps.setVisibility(View.GONE);
                VPNOnOffActivity.editAppList.setVisibility(View.VISIBLE);
            }
        }
        mAdapter = new SelectionAppTrayAdapter(VPNOnOffActivity.mRecyclerView, context.getApplicationContext(), DroidProxyActivity.selected_app_list);
        VPNOnOffActivity.mRecyclerView.setAdapter(appTrayAdapter);
    }

    //reads the saved uid:label selection and fills DroidProxyActivity.selected_app_list with the matching installed apps
    private void loadapplist() {
        InstalledAppsAdapter.AppsManager mApp    = new InstalledAppsAdapter.AppsManager(context.getApplicationContext());

        // Cleared first so uids from an earlier run never carry over, even when the file is
        // missing.
        DroidProxyActivity.selected_uid_list.clear();
        try {
            FileInputStream fin = context.openFileInput("apps_list_file.dat");
            InputStreamReader isr = new InputStreamReader(fin);
            BufferedReader br = new BufferedReader(isr);
            // Reset before reading, so only a first line starting with SELECTED_ALL turns it on.
            DroidProxyActivity.selected_all = false;
            String uids_str = br.readLine();
            Log.e(TAG, "read uids_str: "+uids_str);
            // readLine returns null for an empty file; the resulting exception lands in the
            // generic catch below, leaving selected_all false and the map empty.
            if (!uids_str.startsWith("SELECTED_ALL")) {
                // The line holds uid:label pairs joined by "|", which is bracketed because a bare
                // "|" is regex alternation. Example: "10123:Camera|10145:Notes" puts 10123 ->
                // "Camera" and 10145 -> "Notes" into the map.
                String[] uids_labels = uids_str.split("[|]");
                for (int i = 0; i < uids_labels.length; i++) {
                    Log.e(TAG, "   uid=" + uids_labels[i]);
                    // An entry without a colon or with a non-numeric uid throws and ends the loop;
                    // pairs already read stay in the map.
                    String[] uid_label = uids_labels[i].split(":");
                    Log.e(TAG, "   uid=" + uid_label[0] + " label=" + uid_label[1]);
                    DroidProxyActivity.selected_uid_list.put(Integer.valueOf(uid_label[0]), uid_label[1]);
                }
            }
            else {
                DroidProxyActivity.selected_all = true;
            }
            if (LogCtl.INFO) Log.i(TAG, String.format("loaded %d uid:label pairs", DroidProxyActivity.selected_uid_list.size()));
            br.close();
            isr.close();
            fin.close();
        }
        catch (FileNotFoundException e) {
            // Without the file, neither a uid nor select-all is set, so the scan below adds no
            // apps.
            if (LogCtl.INFO) Log.i(TAG, "app_uid_list file not present, loaded no UIDs");
            DroidProxyActivity.selected_all = false;
        }
        catch (Exception e)    {
            e.printStackTrace();
        }

        // add all apps when everything is selected, otherwise only the saved selection
        DroidProxyActivity.selected_app_list.clear();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appsList = pm.getInstalledApplications(0);
        // Applies the same three skips as AppsManager.loadApps before looking at the selection.
        for (ApplicationInfo packageInfo : appsList) {
            String packageName = packageInfo.packageName;
            // skip over the suite's own packages
            if (Arrays.asList(VPNOnOffActivity.adaraSuiteList).contains(packageName))
                continue;
            // skip over packages with android.permission.INTERNET not set
            if (pm.checkPermission("android.permission.INTERNET",packageName) != PackageManager.PERMISSION_GRANTED)
                continue;
            // skip over packages that can't be launched
            Intent testint = pm.getLaunchIntentForPackage(packageName);
            if (testint == null)
                continue;

            // now collect info on this app
            InstalledAppsAdapter.AppInfo app = new InstalledAppsAdapter.AppInfo();
            app.setAppName(mApp.getApplicationLabelByPackageName(packageName));
            app.setAppPackage(packageName);
            app.setAppUID(mApp.getUIDByPackageName(packageName));
            app.setAppIcon(mApp.getAppIconByPackageName(packageName));

            // With select-all, every app that passed the skips is added.
            if(DroidProxyActivity.selected_all) {
                DroidProxyActivity.selected_app_list.add(app);
                continue;
            }

            String label = DroidProxyActivity.selected_uid_list.get(packageInfo.uid);
            // The saved label must equal the package manager's current label exactly, case
            // included, unlike AppsManager.loadApps, which ignores case. A uid now owned by a
            // differently labelled app is therefore left out.
            if (label != null && label.equals(pm.getApplicationLabel(packageInfo))) {
                DroidProxyActivity.selected_app_list.add(app);
            }
        }
    }
}
