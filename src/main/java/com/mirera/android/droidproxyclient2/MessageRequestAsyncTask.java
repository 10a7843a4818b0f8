/*
 * Sends a JSON request to a provisioning server on a background thread and passes the server's
 * reply to the UI. doInBackground sets message_id from the first-run flag, picks the TEST or PROD
 * host, and stores the parsed "message" and "display" strings in fields. onPostExecute then reads
 * those fields on the UI thread to either show the message or notify the VPN screen's handler.
 * Non-200 responses and unknown hosts are reported through the main activity's handler.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class MessageRequestAsyncTask extends AsyncTask {
	private static final String TAG = "MessageRequestAsyncTask";
	/**
	 * Only "TEST" and "PROD" select a host, and the match is case-sensitive.
	 */
	private String requestMode = null;
    private String message = null;
	private String display = null;
	private Context context;
    public MessageRequestAsyncTask(Context context, String Mode) {
    	
		this.context = context;
		this.requestMode = Mode;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		HttpURLConnection conn = null;
		try {
   		  JSONObject json_mr = new JSONObject();
   		  //Check for the 1st Run after installation
   		 if (DroidProxyActivity.firstOpenAfterInstall) {
   			 // message_id = 1
   			 json_mr.put("message_id", "1");
   		 } else {
   		     // message_id = 2
	 		  json_mr.put("message_id", "2");
	 	  } 
   		  // With service_status at 0 no request is made, so display stays null and onPostExecute
   		  // takes its null branch.
   		  if(DroidProxyActivity.service_status != 0){
   		  URL url = null;
   		String headerAccept = "application/json";
   		String contentType = "application/json;";
   		if ("TEST".equals(requestMode)) {
   			Log.w(TAG, "sending Message to TestMode");
			 url = new URL("https://"+httpthread.testProvisioningIp+":8084/mirera/provision/message");
			 } else if ("PROD".equals(requestMode)) {
				 Log.w(TAG, "sending message to Production");
				 url = new URL("https://"+httpthread.prodProvisioningIp+":8084/mirera/provision/message");
			 }
   		  conn = (HttpURLConnection)url.openConnection();
   		  conn.setRequestMethod("POST");
	   	  conn.setRequestProperty("Content-Type", contentType);
	   	  conn.setRequestProperty("Accept", headerAccept);
	   	  conn.setDoOutput(true);
	   	  conn.setDoInput(true);
	   	  DataOutputStream os = new DataOutputStream(conn.getOutputStream());
		  os.writeBytes(json_mr.toString());
	   	  os.flush();
	   	  os.close();
	   	  Log.i(TAG, String.valueOf(conn.getResponseCode()));
   		  Log.i(TAG,conn.getResponseMessage());
   		  // A non-200 status posts the text "HTTP Error :<code>" to the activity, but the code
   		  // still goes on to read the body.
   		  if ((conn.getResponseCode()) != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Message Request sending Error : " + conn.getResponseCode());
				String text = "HTTP Error :" + String.valueOf(conn.getResponseCode());
				Message msg = Message.obtain();
				msg.obj = text;
				DroidProxyActivity.dpActivityHandler.sendMessage(msg);
				
			  } else {
				  Log.w(TAG, "Message Request response OK");
			  }
   		//fetching the result/data from the input stream
			BufferedReader input = new BufferedReader
			       (new InputStreamReader(conn.getInputStream()));
	      StringBuilder resultBuffer = new StringBuilder();
	      String readLine = null;
	      while ((readLine = input.readLine()) != null) {
            resultBuffer.append(readLine);
	      }
	// Parsing
		  
		  JSONObject jsonm = new JSONObject (resultBuffer.toString());
		  // The "result" value is itself a JSON string and is parsed a second time. For example,
		  // {"result":"{\"message\":\"hi\",\"display\":\"on\"}"} yields message "hi" and display
		  // "on".
		  JSONObject jsons = new JSONObject(jsonm.getString("result"));
		  Log.w(TAG, "result = " + jsons);
		  message = jsons.getString("message");
		  display = jsons.getString("display");
		  conn.disconnect();
		  
   		  }
   	  } catch (Exception e){
   		  // Only an unknown host produces a user-facing message. Every other failure is just
   		  // printed, leaving the fields as they were.
   		  if (e instanceof UnknownHostException) {
				DroidProxyActivity.dpActivityHandler
						.sendEmptyMessage(R.string.unknownHostExceptionToast);
		  } 
   		  e.printStackTrace();
   	  } finally {
   		  // Disconnects on every path, including after an exception.
   		  if (conn != null) {
   			  conn.disconnect();
   		  }
   	  }
		return null;
	}

	 /**
	  * Runs on the UI thread after doInBackground. A display of "off", or no display at all, sends
	  * the same handler code. Any other value does nothing.
	  */
	 protected void onPostExecute(Object result) {
		 if (display != null) {
			 if (display.equals("on")) {
				 Log.w(TAG, "display ON");
				 VPNOnOffActivity.showMessageFromProvisioningServer(message, context);
			 } 
			 else if (display.equals("off")) {
				 Log.w(TAG, "display OFF");
				 VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.messsage_from_provisioning_server);        	  
			 }
		 }
		 else {
			 Log.w(TAG, "display NULL");
			 VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.messsage_from_provisioning_server);        	  
		 }
    }
}
