/*
 * Runnable that starts the native LWIp stack by calling DroidProxyJNILib.startLWIp on the thread
 * that runs it.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

public class lwipHandler implements Runnable {

    private static final String TAG = "lwipHandler";
    public lwipHandler() { }
    @Override
    public void run() {
        Log.w(TAG,"Starting LWIp");
        DroidProxyJNILib.startLWIp();
    }
}
