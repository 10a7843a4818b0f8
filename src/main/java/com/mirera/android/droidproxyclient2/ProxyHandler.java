/*
 * Runnable that logs DroidProxyService's tun descriptor and starts the native proxy through
 * DroidProxyJNILib on the thread running it.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

public class ProxyHandler implements Runnable {
    private final static String TAG = "ProxyHandler";
    public ProxyHandler(){}

    public void run() {
        Log.w(TAG, "Starting Proxy" + DroidProxyService.tun_native_fd);
        DroidProxyJNILib.startProxy();
    }


}
