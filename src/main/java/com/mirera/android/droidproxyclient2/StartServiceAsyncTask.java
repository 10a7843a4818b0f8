/*
 * Starts DroidProxyService in the background while a progress dialog counts up on screen.
 * onPreExecute shows the dialog and launches a counter thread. doInBackground first tears down the
 * native proxy and resets VPNOnOffActivity's static state when isFromErrorState is set, then
 * starts the service. The counter climbs to 95 and waits there until
 * DroidProxyActivity.service_status is 0, then shows 100, dismisses the static startUpDialog and
 * opens VPNOnOffActivity unless isMsgFromHandler is set. The dialog reference and these flags are
 * shared statics that other screens also change.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

//  UI service start task

public class StartServiceAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Progress from 0 to 100, written by the counter thread and read in the posted UI updates.
     */
    int status = 0;
    /**
     * Created along with the task, so it posts to the looper of the thread that built the task;
     * the counter thread uses it to update the views.
     */
    Handler handler = new Handler();
    private Activity activity;
    private boolean auto_restart;
    private final static String TAG = "uistartServiceAsyncTack";
    public static Dialog startUpDialog;

    public StartServiceAsyncTask(Activity activity, boolean auto_restart) {
        this.activity = activity;
        this.auto_restart = auto_restart;
    }

    @Override
    protected void onPreExecute() {
        startingService(activity,"Starting");
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (LogCtl.UI_TRACE_PRINT) Log.w(TAG, "in doInBackground");
        String package_name = activity.getPackageName();
        final Intent dpintent = new Intent(activity, DroidProxyService.class);
        if(auto_restart) {
            // The extra key is the app's package name plus ".RESTART", with the string value
            // "true".
            dpintent.putExtra(package_name + ".RESTART", "true");
            Log.w(TAG, "Gave a restart command to dpservice");
        }
        // Error recovery: status 2 is stored, the service stopped, stopProxy and stopLWIp called
        // and the flags reset, with 0 stored last before the fresh start.
        if(VPNOnOffActivity.isFromErrorState) {
            transact.storeServiceStatus(2);
            activity.stopService(dpintent);
            VPNOnOffActivity.isFromErrorState = false;
            DroidProxyActivity.service_status = -1;
            VPNOnOffActivity.isMsgFromHandler = false;
            VPNOnOffActivity.proxyState = null;
            DroidProxyJNILib.stopProxy();
            VPNOnOffActivity.isProxyInitialized =1;
            DroidProxyJNILib.stopLWIp();
            transact.storeServiceStatus(0);
            VPNOnOffActivity.isEstablished =1;
        }
        if(LogCtl.UI_TRACE_PRINT) Log.w(TAG, String.format("calling start DroidProxy Service"));
        // startService returns at once, so the one-second sleep below only delays the end of the
        // task; the dialog's own thread decides when startup counts as done.
        activity.startService(dpintent);
        VPNOnOffActivity.isEstablished = -1;
        try {
            Log.w(TAG, "In thread for sleep");
            Thread.sleep(1000);
        } catch (InterruptedException exception) {
        }
        return null;
    }

    public void startingService(final Context ctx, String msg) {

        // Kept in the static field so SettingsActivity.onPause and the counter thread can dismiss
        // it; setCancelable(false) stops back presses from closing it.
        startUpDialog = new Dialog(ctx);
        startUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startUpDialog.setCancelable(false);
        startUpDialog.setContentView(R.layout.dialog);
        startUpDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        ProgressBar pgsBar = startUpDialog.findViewById(R.id.progress_bar);
        TextView txt = startUpDialog.findViewById(R.id.progress);
        // The dialog is shown only for an activity that is not finishing, though the layout call
        // after it still runs either way.
        if(!activity.isFinishing()) {
            startUpDialog.show();
        }
        startUpDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        new Thread(new Runnable() {
            public void run(){
                // Ticks every 40 ms, so reaching 95 takes at least about 3.8 seconds; if
                // service_status never becomes 0, the loop keeps posting 95.
                while (true) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Jumps from 95 to 100 only once the service reports status 0, then holds for
                    // half a second.
                    if (status > 94 && DroidProxyActivity.service_status == 0) {
                        status = 100;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            pgsBar.setProgress(status);
                            txt.setText(String.valueOf(status));
                        }
                    });

                    if (status == 100) {

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Skipped when SettingsActivity.onPause has already dismissed and cleared
                        // the dialog.
                        if (startUpDialog != null & !activity.isFinishing()) {
                            startUpDialog.dismiss();
                            startUpDialog = null;
                        }

                        // With isMsgFromHandler false, VPNOnOffActivity is opened, with
                        // isFromStartService set first.
                        if (!VPNOnOffActivity.isMsgFromHandler) {
                            VPNOnOffActivity.isFromStartService = true;
                            Intent pickAppIntent = new Intent(ctx, VPNOnOffActivity.class);
                            ctx.startActivity(pickAppIntent);
                        }
                        break;
                    } else if (status < 95)
                        status++;

                }

            }
        }).start();

    }
}
