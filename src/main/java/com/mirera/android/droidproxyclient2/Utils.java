/*
 * Gathers device identifiers and addresses: a local IP read from the network interfaces, the
 * Android ID, the public IP fetched from api.ipify.org, and the vpnip value from the default
 * shared preferences. The methods don't depend on each other.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Utils {

    Context context;
    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order. It returns an empty string when none matches or when any exception is thrown.
     */
    public String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();

                        // IPv6 text always holds a colon, so a colon-free address is taken as
                        // IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { } // for now eat exceptions
        return "";
    }

    public String getDeviceId(Context context){
        this.context = context;
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId;
    }

    public String getDevicePublicIp(){
        String publicip=null;
        // The \A delimiter makes next() return the whole response body as one token.
        try (Scanner s = new Scanner(new URL("https://api.ipify.org").openStream(), "UTF-8").useDelimiter("\\A")) {
            publicip = s.next();
            Log.w("Utils","public ip "+ publicip);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is null when the request fails with an IOException.
        return publicip;
    }
    public String getVpnIp(Context context) {
        // This is null when no vpnip value has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("vpnip", null);
    }
}
