/*
 * Stops the proxy service off the UI thread and waits for it to go down. doInBackground asks a
 * running service to shut itself down and pauses a second. shuttingDown then polls
 * DroidProxyActivity.service_status and forces it to -1 on timeout. It then stops both services
 * and calls the native stop routines. The task shares static state with DroidProxyActivity and
 * VPNOnOffActivity.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class StopServiceAsyncTask extends AsyncTask<Void, Void, Void> {
    private Activity activity;
    private static final String TAG = "StopServiceAsyncTask";
    public Dialog dialog;
    private boolean disp_prog;
    
    public StopServiceAsyncTask (Activity activity, boolean dispprog){
        this.activity = activity;
        disp_prog = dispprog;        
    }


    public StopServiceAsyncTask(Activity activity) {
        this.activity = activity;
        disp_prog = true;
    }


    @Override
    protected void onPreExecute() {
        VPNOnOffActivity vpnOnOffActivity = new VPNOnOffActivity();
        if(disp_prog) {
            vpnOnOffActivity.shuttingDownProgress(activity,"Stopping");
        }

    }
    @Override
    protected Void doInBackground(Void... voids) {
        if(LogCtl.UI_TRACE_PRINT) Log.w(TAG,"in doInBackground");

            // service status: 0 = on, -1 = off
            if (DroidProxyActivity.service_status == 0) {
                // The extra key is the package name plus ".SHUTDOWN", so the service must read it
                // under that exact key.
                String this_pkg = activity.getPackageName();
                // request the service to shutdown itself
                Intent it = new Intent(activity, DroidProxyService.class).putExtra(this_pkg+".SHUTDOWN", "true");
                // startService delivers the request to the running service rather than stopping
                // it, which leaves the service to change service_status itself.
                activity.startService(it);
                if(LogCtl.UI_TRACE_PRINT) Log.d(TAG, String.format("SHUTDOWN cmd sent to service"));
            } else {
                // No request is sent on this path, so setting -1 here lets the polling loop in
                // shuttingDown exit at once.
                Log.w(TAG, String.format("Try to stop service when service is not ON (current state=%d), just mark it as OFF...",DroidProxyActivity.service_status));
                DroidProxyActivity.service_status = -1;
            }
        try { 
            Log.w(TAG,"In thread for sleep");
            Thread.sleep(1000); 
        }
        catch (InterruptedException ignored) {}

        shuttingDown();
        return null;
     }

        private void  shuttingDown(){


            if(LogCtl.UI_TRACE_PRINT) Log.w(TAG,"in onPostExecute");

            //keep checking service status
            int i=0;
            // Polls every 200 ms; i reaches 26 before the break, so the wait lasts at most 26 ×
            // 200 = 5200 ms on top of the earlier second.
            while(DroidProxyActivity.service_status != -1) {
                Log.w(TAG, "in while of post execute stop service async task");
                try { Thread.sleep(200);} catch (InterruptedException ignored) {}
                // 5 seconds
                if(++i > 25)
                    break;
            }

            if(DroidProxyActivity.service_status != -1) {
                Log.w(TAG, String.format("timed out waiting for service to shutdown itself (current state=%d), forcing it to stop...",DroidProxyActivity.service_status));
                DroidProxyActivity.service_status = -1;
            } else {
                Log.w(TAG, "service is off now");
            }

            // service_status is already -1 on both paths when this runs, so the status stored here
            // follows the shutdown.
            transact.storeServiceStatus(2);

            Intent svc = new Intent(activity, DroidProxyService.class);
            activity.stopService(svc);

            Intent fsvc = new Intent(activity, ForegroundService.class);
            activity.stopService(fsvc);

            VPNOnOffActivity.isServiceStopped = true;
            VPNOnOffActivity.isMsgFromHandler = false;
            VPNOnOffActivity.proxyState = null;

            DroidProxyJNILib.stopProxy();
            VPNOnOffActivity.isProxyInitialized = 1;
            VPNOnOffActivity.isEstablished = 1;
            VPNOnOffActivity.isProxyStopped = true;

            // isLwipStopped is set only when stopLWIp returns 1, and any other result leaves it
            // unchanged. The proxy flags above are set whatever stopProxy does.
            int status = DroidProxyJNILib.stopLWIp();
            if(status == 1) {
                VPNOnOffActivity.isLwipStopped = true;

            }

        }

}
