package com.mirera.android.droidproxyclient2;

/**
 *  This is a wrapper class for the native proxy functions: the acceleration proxy, the lwIP
 *  stack and the OVSDB server and client that hold the proxy's configuration.
 */

public class DroidProxyJNILib {

	static {
		System.loadLibrary("droidproxy");
	};

	/**
	 * Runs the proxy until stopProxy is called. The proxy configures the VPN through
	 * JNIHandler.vpnAddAddress and reports its states through JNIHandler.proxyStatus.
	 */
	public static native void startProxy();

	public static native void stopProxy();

	/**
	 * Runs the lwIP stack until stopLWIp is called.
	 */
	public static native void startLWIp();

	/**
	 * @return 1 when the lwIP stack was running and is stopped now.
	 */
	public static native int stopLWIp();

	/**
	 * Starts the OVSDB server; it reports "OVSDB_STARTED" through JNIHandler.ovsdbStatus.
	 */
	public static native void startOVSDBServer();

	/**
	 * Applies one OVSDB transaction, given as its JSON text.
	 */
	public static native void execOVSDBClient(String transaction);
}
