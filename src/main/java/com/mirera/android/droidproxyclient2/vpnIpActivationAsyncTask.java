/*
 * Runs on an AsyncTask background thread and tells the provisioning server over HTTPS that this
 * device's VPN address is now active or inactive. The constructor fixes the direction and the
 * mode. doInBackground picks the test or production server from httpthread's static addresses,
 * POSTs a JSON body with device_id, vpn_ip and testmode, and reads the status code. On a
 * successful activation it sets VPNOnOffActivity.isVpnIpActivated and releases the latches other
 * components wait on. On a non-200 reply it flags httpthread.reprovisioning and starts a new
 * httpthread for the same mode.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class vpnIpActivationAsyncTask extends AsyncTask {

    private static final String TAG = "vpnIpActivationAsyncTask";
    private Context context;
    private boolean activation;
    /**
     * Copied from the static httpthread.vpnIp when the task object is created, so deactivation
     * sends the address known at that moment even if httpthread.vpnIp changes later.
     */
    private String vpnIp = httpthread.vpnIp;

    public vpnIpActivationAsyncTask(Context context, boolean activation, String mode) {
        this.context = context;
        this.activation = activation;
        this.requestMode = mode;
    }

    /**
     * Expected to be "TEST" or "PROD"; it picks the server address and whether testmode is sent as
     * "on" or "off".
     */
    private String requestMode;

    /**
     * Returns null; errors from the network or JSON calls are caught and printed but not reported
     * to the caller, and the finally block disconnects any connection that was opened.
     */
    @Override
    protected Object doInBackground(Object[] params) {

        Log.w(TAG, "In do in Background,"+TAG+" ");
        HttpURLConnection httpUrlConn = null;

        try {
            Utils utils = new Utils();
            if (activation) {

                JSONObject postParams = new JSONObject();
                postParams.put("device_id",utils.getDeviceId(context));
                // Activation takes the address from Utils.getVpnIp(context), while deactivation
                // uses the vpnIp field.
                postParams.put("vpn_ip",utils.getVpnIp(context));
                URL url = null;

                // In test mode the iperf run is started before the activation request is built and
                // sent.
                if(requestMode == "TEST") {
                    //Add iperf before activating vpn
                    VPNOnOffActivity.doIperf();
                    Log.w(TAG, "sending activation to TestMode");
                    postParams.put("testmode", "on");
                    url = new URL("https://" + httpthread.testProvisioningIp + ":8084/mirera/provision/active/on");

                } else if (requestMode == "PROD") {
                    postParams.put("testmode", "off");
                    Log.w(TAG, "sending activation to Production");
                    url = new URL("https://" + httpthread.prodProvisioningIp + ":8084/mirera/provision/active/on");
                }

                httpUrlConn = (HttpURLConnection) url.openConnection();
                httpUrlConn.setRequestMethod("POST");

                httpUrlConn.setRequestProperty("Content-Type", "application/json;");
                httpUrlConn.setRequestProperty("Accept", "application/json");
                httpUrlConn.setDoOutput(true);
                httpUrlConn.setDoInput(true);

                Log.i(TAG, postParams.toString());

                DataOutputStream os = new DataOutputStream(httpUrlConn.getOutputStream());
                os.writeBytes(postParams.toString());
                os.flush();
                os.close();

                // getResponseCode waits for the server's status line, so by this point the
                // activation outcome is known.
                Log.i(TAG, String.valueOf(httpUrlConn.getResponseCode()));
                Log.i(TAG, httpUrlConn.getResponseMessage());

                // Any status other than 200, such as 201 or 500, counts as failure. The
                // reprovisioning flag is set before the thread starts, so the new thread sees it.
                if (httpUrlConn.getResponseCode() != HttpURLConnection.HTTP_OK){
                    Log.w(TAG,"Activation failed, Reprovisioning");

                    //Set reprovisiong flag
                    httpthread.reprovisioning = true;

                    //Re-run provisioning for mode
                    if (requestMode == "PROD") {
                        httpthread http = new httpthread(context, false, "PROD");
                        new Thread(http).start();
                    } else if (requestMode == "TEST") {
                        httpthread http = new httpthread(context, false, "TEST");
                        new Thread(http).start();
                    }

                } else {
                    Log.w(TAG, "Activation successful");
                    VPNOnOffActivity.isVpnIpActivated = true;

                    //Count down latch to proceed connect with VPN activation
                    if(DroidProxyService.dpServiceLatch != null) {
                        Log.w(TAG, "counting down latch 1");
                        DroidProxyService.dpServiceLatch.countDown();
                    }


                    if (SettingsActivity.latch != null) {
                        SettingsActivity.latch.countDown();
                    }

                }
                httpUrlConn.disconnect();
            } else { //if not activation, sending deactivate
                // Deactivation posts the same body shape to the active/off path; the status is
                // only logged, and no flag or latch changes with the result.
                Log.w(TAG, "vpn ip = "+ vpnIp);
                JSONObject postParams = new JSONObject();
                postParams.put("device_id",utils.getDeviceId(context));
                postParams.put("vpn_ip",vpnIp);
                URL url = null;

                if(requestMode == "TEST") {
                    Log.w(TAG, "sending activation OFF to TestMode");
                    postParams.put("testmode","on");
                    url = new URL("https://"+httpthread.testProvisioningIp+":8084/mirera/provision/active/off");

                } else if (requestMode == "PROD") {
                    Log.w(TAG, "sending activation OFF to Production");
                    postParams.put("testmode","off");
                    url = new URL("https://"+httpthread.prodProvisioningIp+":8084/mirera/provision/active/off");
                }

                httpUrlConn = (HttpURLConnection) url.openConnection();
                httpUrlConn.setRequestMethod("POST");
                httpUrlConn.setRequestProperty("Content-Type", "application/json;");
                httpUrlConn.setRequestProperty("Accept","application/json");
                httpUrlConn.setDoOutput(true);
                httpUrlConn.setDoInput(true);

                Log.i(TAG, postParams.toString() );

                DataOutputStream os = new DataOutputStream(httpUrlConn.getOutputStream());
                os.writeBytes(postParams.toString());
                Log.i(TAG, String.valueOf(httpUrlConn.getResponseCode()));
                Log.i(TAG, httpUrlConn.getResponseMessage());
                os.flush();
                os.close();
                httpUrlConn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
            }
        }
        return null;
    }
}
