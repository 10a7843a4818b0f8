/*
 * Sends the device id, and the messaging token when one is available, as a JSON POST to the
 * provisioning server over HTTPS on port 8084. A non-200 reply is passed to DroidProxyActivity's
 * handler as an "HTTP Error :<code>" text message, and an UnknownHostException is passed as the
 * unknownHostExceptionToast string id. The response body is read and then discarded.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class FirebaseTokenRESTAPI implements Runnable {

    private static final String TAG = "FirebaseTokenRESTAPI";
    private Context context;

    public FirebaseTokenRESTAPI(Context ctx) {
        context = ctx;
    }

    @Override
    public void run() {
        Log.w(TAG, "in Firebase thread");
        Utils utils = new Utils();
        HttpURLConnection conn = null;

        try {
            JSONObject rootObj = new JSONObject();
            rootObj.put("device_id", utils.getDeviceId(context));

            // When DroidProxyActivity.token is null, the request carries only device_id.
            if (DroidProxyActivity.token != null) {
                rootObj.put("token_id", DroidProxyActivity.token);
            }
            URL url = new URL("https://"+httpthread.prodProvisioningIp+":8084/mirera/provision/firebase");

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/json;");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            Log.i(TAG, "json param : " + rootObj.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());

            os.writeBytes(rootObj.toString());

            os.flush();
            os.close();

            Log.i(TAG, String.valueOf(conn.getResponseCode()));
            Log.i(TAG, conn.getResponseMessage());

            // After an error status is reported, the code still reads the input stream;
            // HttpURLConnection throws an IOException for error statuses, so those cases end in
            // the catch block.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

                Log.w(TAG, "provisioning HTTP Error");

                // report the HTTP status code to the activity
                String error_message = "HTTP Error :" + String.valueOf(conn.getResponseCode());
                Message msg = Message.obtain();
                msg.obj = error_message;

                DroidProxyActivity.dpActivityHandler.sendMessage(msg);
            } else {
                Log.w(TAG, "Firebase HTTP response OK");
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }

            conn.disconnect();
        }  catch (Exception e) {
            // Only an unknown host is reported to the user; every other failure is only printed.
            if (e instanceof UnknownHostException) {
                DroidProxyActivity.dpActivityHandler.sendEmptyMessage(R.string.unknownHostExceptionToast);
            }
            e.printStackTrace();
        } finally {
            // The finally block disconnects on the failure paths as well; the second disconnect
            // after a successful read is harmless.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
