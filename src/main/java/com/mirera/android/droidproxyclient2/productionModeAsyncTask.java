/*
 * AsyncTask that runs one provisioning or cleanup exchange. doInBackground starts an httpthread
 * and waits for it, then onPostExecute acts on the UI thread according to the caller tag.
 * Network-connected tags show a toast and check for an app update, the recovery tag asks
 * VPNOnOffActivity to recover from its error state, and any other tag only logs.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class productionModeAsyncTask extends AsyncTask {
    //Async Task to perform RESTAPI call to the provisioning server

    private Context context;
    private String requestMode = null;
    /**
     * Static, like httpthread.cleanUp, so the latest constructor call sets it for every instance;
     * doInBackground passes the current value to the httpthread.
     */
    public static boolean cleanUp;
    private String calledFrom=null;
    private static final String TAG = "productionModeAsyncTask";

    public productionModeAsyncTask(Context context, boolean cleanUp, String requestMode, String callName) {
        this.context = context;
        this.cleanUp = cleanUp;
        this.requestMode = requestMode;
        this.calledFrom = callName;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Log.w(TAG,"doInBackground productionModeAsyncTask");
        httpthread httpCleanTr = new httpthread(context, cleanUp, requestMode);
        Thread httpThread = new Thread(httpCleanTr);
        httpThread.start();
        try {
            // If this thread is interrupted the join ends early, and onPostExecute can then run
            // while the request is still in flight.
            httpThread.join(); // wait for http thread to finish before following steps are run
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        Log.w(TAG,"onPostExecute");
        // A null calledFrom makes this string switch throw NullPointerException on the UI thread.
        switch (calledFrom) {
            case "connectedToNetworkMsgWiFi":
            case "connectedToNetworkMsgCellular":
                //we want to show toast saying "connected to network" then do the version checker
                Toast.makeText(context, "Connected to the Network", Toast.LENGTH_SHORT)
                        .show();
                AppUpdateChecker appUpdateChecker = new AppUpdateChecker(VPNOnOffActivity.getInstance());
                appUpdateChecker.checkForUpdate();
                break;
            case "requestForRecoveryCase":
                VPNOnOffActivity.getInstance().recoveringServiceFromErrorState();
                break;
           default:
               Log.w(TAG,"HTTP thread exited.");
        }
    }
}
