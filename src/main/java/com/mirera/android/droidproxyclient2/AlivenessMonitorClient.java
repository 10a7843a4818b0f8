/*
 * Keeps a WebSocket session open to the aliveness monitor on the provisioning server and answers
 * what that server sends. run builds one client, stores it in a static field, and starts the
 * connection. On open the client sends a hello JSON carrying the device id. After the server's
 * HELLO_REPLY it keeps a ping cycle going: each pong waits ten seconds and then pings again with
 * the same hello bytes. A REMAP_REQUEST gets a REMAP_REPLY and starts a chain of tasks on the UI
 * thread, at most three times overall, as counted by a static counter in VPNOnOffActivity.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.gusavila92.websocketclient.WebSocketClient;

public class AlivenessMonitorClient implements Runnable{

    private static final String TAG = "WebSocket";
    /**
     * Each createWebSocketClient call reassigns this field, and the handlers below send through it
     * rather than through their own instance.
     */
    public static WebSocketClient webSocketClient;
    private Activity activity = null;
    Utils utils = new Utils();


    /**
     * The activity must not be null by the time a REMAP_REQUEST arrives, because that branch posts
     * to its UI thread and passes it to every task.
     */
    public AlivenessMonitorClient(Activity activity){
        this.activity = activity;
    }

    @Override
    public void run(){

        // Errors thrown while building the hello are only printed, so in that case no connection
        // is ever attempted.
        try{
            Log.w(TAG, "in aliveness monitor run");
            createWebSocketClient();
        } catch (JSONException | InterruptedException e) {
            e.printStackTrace();
        }

    }


    private void createWebSocketClient() throws JSONException, InterruptedException {

        JSONObject jsonParam = new JSONObject();
        jsonParam.put("method_type", "HELLO_REQUEST");
        jsonParam.put("service_type", "avwf");
        // The device id is read once, when the hello is built, and that hello is reused for every
        // later send.
        jsonParam.put("device_id",DroidProxyActivity.deviceIDFromUtils);

        URI uri;
        try {
                // The host comes from httpthread.prodProvisioningIp on port 9002. If the result is
                // not a valid URI, the method returns before any client is created, and
                // webSocketClient keeps its previous value.
                uri = new URI("wss://" + httpthread.prodProvisioningIp + ":9002" + "/alivenessmonitor");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        webSocketClient = new WebSocketClient(uri) {

            // This runs on every successful connection, including automatic reconnections, so each
            // reconnect sends the hello again.
            @Override
            public void onOpen() {
                Log.i(TAG, "onOpen; Session is starting");

            // send message to server when websocket connection is established
            webSocketClient.send(jsonParam.toString());

            }

            @Override
            public void onTextReceived(String s) {
                Log.i(TAG, "onTextReceived " + s);
                JSONObject jobj = null;
                // If the text is not valid JSON, or has no method_type, result stays null and
                // neither branch below matches, so the message is only logged.
                try {
                    jobj = new JSONObject(s);
                } catch (
                        JSONException err) {
                    err.printStackTrace();
                }
                String result = null;
                try {
                    if (jobj != null) {
                        result = jobj.getString("method_type");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.w(TAG,"result = " + result);



                if ("HELLO_REPLY".equals(result)) {
                    // This calls the client's own sendPing and starts the ping/pong cycle that
                    // onPongReceived keeps going.
                    sendPing(jsonParam.toString().getBytes());
                }

                if("REMAP_REQUEST".equals(result)) {

                    // The counter is static and is never reset here. Once it reaches 3, later
                    // REMAP_REQUESTs get no reply and start no tasks.
                    if(VPNOnOffActivity.remapRetryCounter < 3){
                        VPNOnOffActivity.remapRetryCounter++;
                        // the reply is a copy: jsonParam stays the hello of pings and reconnections
                        try {
                            webSocketClient.send(new JSONObject(jsonParam.toString()).put("method_type", "REMAP_REPLY").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The flag is set on the socket thread before the tasks are posted to the
                        // UI thread.
                        VPNOnOffActivity.isFromAlivenessMonitor = true;
                        // the tasks need the main thread (their dialogs and handler)
                        activity.runOnUiThread(() -> {
                            new vpnIpActivationAsyncTask(activity, false, "PROD").execute(null, null);
                            new StopServiceAsyncTask(activity, false).execute(null, null);
                            new productionModeAsyncTask(activity, false, "PROD", "initialProvisioning").execute(null, null);
                            new StartServiceAsyncTask(activity, false).execute(null, null);
                        });
                    }
                }

            }

            @Override
            public void onBinaryReceived(byte[] data) {
                Log.w(TAG, "onBinaryReceived");
            }

            @Override
            public void onPingReceived(byte[] data) {
                Log.w(TAG, "in onPingReceived");
            }

            @Override
            public void onPongReceived(byte[] data) {
                Log.w(TAG, "onPongReceived");
                try {
                    // Sleeping here blocks the thread that delivered this event, so the next ping
                    // goes out about ten seconds after each pong arrives.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] replyMsg = jsonParam.toString().getBytes();
                webSocketClient.sendPing(replyMsg);
            }

            @Override
            public void onException(Exception e) {
                Log.w(TAG, "onException " + e.getMessage());
            }

            @Override
            public void onCloseReceived() {
                Log.i(TAG, "onCloseReceived ");
            }

        };
        // The timeouts are 25 s to connect and 600000 ms (ten minutes) to read, well above the
        // ten-second ping period. After a connection is lost, automatic reconnection retries every
        // 5000 ms.
        webSocketClient.setConnectTimeout(25000);
        webSocketClient.setReadTimeout(600000);
        webSocketClient.enableAutomaticReconnection(5000);
        webSocketClient.connect();

    }


}
