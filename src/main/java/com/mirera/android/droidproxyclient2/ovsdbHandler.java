/*
 * Runnable that starts the native OVSDB server through DroidProxyJNILib.startOVSDBServer on the
 * thread that runs it.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

public class ovsdbHandler implements Runnable {

    private static final String TAG = "ovsdbHandler";
    public ovsdbHandler() { }
    @Override
    public void run() {
        Log.w(TAG,"Starting ovsdb");
        DroidProxyJNILib.startOVSDBServer();

    }
}
