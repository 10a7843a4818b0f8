/*
 * Receives status and configuration strings as byte arrays and passes them on to the VPN service,
 * the VPN on/off screen's handler and DroidProxyActivity's OVSDB flag. The constructor stores the
 * service in a static field that the static methods use, so it must run before vpnAddAddress or
 * nonvpnAddAddress is called. Each byte array is turned into text with the platform default
 * charset.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class JNIHandler {
    /**
     * Static so the static callbacks can reach the service without an instance.
     */
    public static DroidProxyService vpnService;
    public JNIHandler(DroidProxyService _vpnService) {
        vpnService = _vpnService;
    }

    public static void display(byte[] buf)
    {
        Log.w("ATP JNI HANDLER REV","length in JNI Handler = "+buf.length);
    }

    /**
     * Parses the raw bytes as a packet and logs only its IPv4 header.
     */
    public static void printHeader(byte[] rawData) throws UnknownHostException {
        ByteBuffer buf = ByteBuffer.wrap(rawData);
        Packet packet = new Packet(buf);
        Log.w("ATP JNI HANDLER REV", packet.ip4Header.toString());
    }

    public static int vpnAddAddress(byte[] buf) throws Exception {
        String vpnSettingString = new String(buf);
        Log.w("ATP JNI HANDLER REV", vpnSettingString);
        return vpnService.configureVpnApi(vpnSettingString);
    }

    /**
     * Takes the same path as vpnAddAddress: the text goes unchanged to configureVpnApi, and its
     * result is returned.
     */
    public static int nonvpnAddAddress(byte[] buf) throws Exception {
        String proxySettingString = new String(buf);
        Log.w("ATP JNI HANDLER REV", proxySettingString);
        return vpnService.configureVpnApi(proxySettingString);
    }
    //Logging for proxy
    public static int proxyStatus(byte[] buf) throws Exception {
        String status = new String(buf);
        Log.w("JNIHandler","proxy status: "+status);
        // Each known status is posted as an empty message whose what is a string resource id.
        // Unknown text sends nothing, and the method returns 1 in every case.
        switch(status)
        {
            case "NO_PEER_FOUND":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.no_peer_found);
                break;
            case "PEER_CONF_ERROR":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_conf_error);
                break;
            case "ESTABLISHED":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.established);
                break;
            case "MANY_PEERS_FOUND":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.many_peers_found);
                break;
            case "HELLO_SENT":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.hello_sent);
                break;
            case "INITIALIZED":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.initialized);
                break;
            case "PEER_FOUND":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_found);
                break;
            case "PEER_CON_RESET":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_con_reset);
                break;
            case "PEER_CONF_ERR":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_conf_err);
                break;
        }
        return 1;
    }
    public static int ovsdbStatus(byte[] buf) throws Exception {
        String status = new String(buf);
        // Only an exact match sets the flag; nothing here clears it again.
        if(status.equals("OVSDB_STARTED")) {
            DroidProxyActivity.isOvsdbStarted = true;
            Log.w("Constraints", " ovsdb started is true");
        }
        return 1;
    }
}
