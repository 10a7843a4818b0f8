/*
 * Runnable that reports this device to a provisioning server over HTTPS and loads the server's
 * answer into the local OVSDB through transact. When cleanUp is false it posts the device id,
 * device IP and VPN IP, reads back a result holding vpn_ip and proxy_public_ip, saves vpn_ip to
 * the static vpnIp and to shared preferences, and provisions OVSDB. When cleanUp is true it posts
 * the stored vpnIp to the off path and then cleans OVSDB. requestMode picks the test or production
 * host and the testmode flag. Results reach the UI through DroidProxyActivity.dpActivityHandler,
 * and DroidProxyService.dpServiceLatch is counted down so a waiting service can go on.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class httpthread implements Runnable {
    private Context context;
    private String requestMode = null;
    /**
     * Static, so each constructor call overwrites it for every instance; run reads whatever value
     * is current when it executes, not necessarily the one passed to its own constructor.
     */
    public static boolean cleanUp;
    /**
     * Set elsewhere to ask for one re-provisioning; the next provisioning run in test or
     * production mode sends to the again path and resets it to false.
     */
    public static boolean reprovisioning;
    /**
     * Filled from the server's provisioning answer; the cleanup path reads only this static field,
     * not the saved vpnip preference, so a provisioning run must have set it earlier in the same
     * process.
     */
    public static String vpnIp;
    private static final String TAG = "httpThread";

    /**
     * Host names only; each request adds the https scheme, port 8084 and a provisioning path, so
     * changing these retargets every call in both branches.
     */
    public static String prodProvisioningIp = "www.provisioning.example";
    public static String testProvisioningIp = "www.provisioning-test.example";



    public httpthread(Context context,boolean cleanUp,String requestMode) {
        this.context = context;
        this.cleanUp = cleanUp;
        this.requestMode = requestMode;
    }

    @Override
    public void run() {
        Log.w(TAG,"in http thread");
        Utils util = new Utils();
        HttpURLConnection conn = null;

        try {
            //if the cleanup flag is true, then tell the server to stop for this mobile
            if (!cleanUp) {

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("device_id", util.getDeviceId(context));
                jsonParam.put("device_ip", util.getIPAddress(true));
                jsonParam.put("vpn_ip", util.getVpnIp(context)); //vpn ip
                jsonParam.put("major_version", "1");
                jsonParam.put("minor_version", "0");

                URL url = null;
                // Any other mode leaves url null, so url.openConnection throws
                // NullPointerException and control goes to the catch block, which can release the
                // latch.
                if ( this.requestMode == "TEST" ) {
                    VPNOnOffActivity.doIperf();
                    Log.w(TAG,"sending provisionin ON to TestMode");
                    jsonParam.put("testmode", "on");
                    url = new URL("https://"+testProvisioningIp+":8084/mirera/provision/mobile");
                    if( reprovisioning ) {
                        Log.w(TAG,"sending Re-provisionin ON to TestMode");
                        // Cleared before the request is sent, so a failed re-provisioning is not
                        // retried on the again path.
                        reprovisioning=false;
                        url = new URL("https://"+testProvisioningIp+":8084/mirera/provision/mobile/again");
                    }
                } else if ( this.requestMode == "PROD" ){
                    jsonParam.put("testmode", "off");
                    Log.w(TAG,"sending provisionin ON to Production");
                    url = new URL("https://"+prodProvisioningIp+":8084/mirera/provision/mobile");
                    if( reprovisioning ){ //in the reprovisioning case, we send a request to a different path
                        Log.w(TAG,"sending Re-provisionin ON to Production");
                        reprovisioning=false;
                        url = new URL("https://"+prodProvisioningIp+":8084/mirera/provision/mobile/again");
                    }
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                Log.i("httpThread", jsonParam.toString());
                // Getting the output stream opens the connection; writeBytes keeps only the low
                // byte of each char of the JSON text.
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                Log.i("httpThread", String.valueOf(conn.getResponseCode()));
                Log.i("httpThread", conn.getResponseMessage());

                // A non-200 status only posts an error string to the activity; execution still
                // reaches getInputStream, which throws IOException for statuses of 400 and above
                // and so ends in the catch block.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    //some error occured: report it to the activity
                    Log.w(TAG,"provisioning HTTP Error");
                    String respStr= "HTTP Error :"+ String.valueOf(conn.getResponseCode());
                    Message msg = Message.obtain();
                    msg.obj = respStr;
                    DroidProxyActivity.dpActivityHandler.sendMessage(msg);
                } else {
                    Log.w(TAG,"provisioning HTTP response OK");
                    // Started before the response body is parsed and never joined, so the token
                    // call runs even if parsing or provisionOVSDB below fails.
                    FirebaseTokenRESTAPI fbtRestAPI = new FirebaseTokenRESTAPI(context);
                    Thread fbtRestAPIThread = new Thread(fbtRestAPI);
                    Log.w(TAG,"fbt start");
                    fbtRestAPIThread.start();


                }
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String provision_response = sb.toString();

                // The body must be a JSON object whose result field's string form is itself a JSON
                // object with vpn_ip and proxy_public_ip; a missing key throws JSONException,
                // which the catch block handles.
                JSONObject json = new JSONObject(provision_response);
                JSONObject json_res = new JSONObject(json.getString("result"));
                vpnIp = json_res.getString("vpn_ip");
                // Persisted before any OVSDB work, so the address is kept even when provisionOVSDB
                // does not return 1.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vpnip", vpnIp).apply();
                String proxy_public_ip = json_res.getString("proxy_public_ip");
                // OVSDB is cleared and the service status stored as 0 before the new addresses are
                // written; a return value of 1 from provisionOVSDB is the only one treated as
                // success.
                transact.cleanOVSDB();
                transact.storeServiceStatus(0);
                if ( transact.provisionOVSDB(vpnIp, proxy_public_ip) == 1 ) {
                    VPNOnOffActivity.isProvisioned = true;
                    Log.w(TAG,"provisioning successful");
                } else {
                    Log.w(TAG,"Provisioned Failed");
                    DroidProxyActivity.dpActivityHandler.sendEmptyMessage(R.string.provisioningError);
                }
                conn.disconnect();
                // Runs whether or not provisionOVSDB succeeded; a run where service_status is 0
                // leaves the latch untouched.
                if ( DroidProxyService.dpServiceLatch != null && DroidProxyActivity.service_status != 0) {
                     Log.w(TAG,"counting down latch 2");
                     DroidProxyService.dpServiceLatch.countDown();
                }

            } else {
                // Unprovisioning sends only the device id and the static vpnIp, plus the same
                // testmode flag as the provisioning path.
                Log.w(TAG,"vpn ip = "+vpnIp);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("device_id", util.getDeviceId(context));
                jsonParam.put("vpn_ip", vpnIp);

                URL url = null;
                if (this.requestMode == "TEST") {
                    Log.w(TAG,"sending provisionin OFF to TestMode");
                    jsonParam.put("testmode", "on");
                    url = new URL("https://"+testProvisioningIp+":8084/mirera/provision/mobile/off");
                } else if (this.requestMode == "PROD") {
                    Log.w(TAG,"sending provisionin OFF to Production");
                    jsonParam.put("testmode", "off");
                    url = new URL("https://"+prodProvisioningIp+":8084/mirera/provision/mobile/off");
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                Log.i("httpThread", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                // The status is only logged; OVSDB is cleaned below whatever the server answered.
                Log.i("httpThread", String.valueOf(conn.getResponseCode()));
                Log.i("httpThread", conn.getResponseMessage());

                os.flush();
                os.close();

                conn.disconnect();
                //after unprovisioning, clean up the ovsdb
                transact.cleanOVSDB();

            }
        } catch (Exception e) {
            // An unknown host shows a toast through the activity handler when one exists; every
            // exception then reaches the shared latch release.
            if( e instanceof UnknownHostException){
                if(DroidProxyActivity.dpActivityHandler != null ) {
                    DroidProxyActivity.dpActivityHandler.sendEmptyMessage(R.string.unknownHostExceptionToast);
                }
            }
            e.printStackTrace();
            // a failed provisioning (an HTTP error status included) must not leave the service waiting
            if ( DroidProxyService.dpServiceLatch != null && DroidProxyActivity.service_status != 0) {
                DroidProxyService.dpServiceLatch.countDown();
            }
        } finally {
            // Disconnects on every path, so the connection is released even when an exception
            // skipped the earlier disconnect.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }
}
