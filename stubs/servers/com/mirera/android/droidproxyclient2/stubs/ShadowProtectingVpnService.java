package com.mirera.android.droidproxyclient2.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Robolectric shadow of VpnService, standing for the Android VPN device on the JVM: Robolectric's
 * own shadow protects Sockets only; this one protects DatagramSockets too. The host has no VPN
 * routing, so every socket already bypasses the stand-in VPN device.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
