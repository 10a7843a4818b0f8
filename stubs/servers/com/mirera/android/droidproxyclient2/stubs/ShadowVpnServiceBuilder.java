package com.mirera.android.droidproxyclient2.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow of VpnService.Builder, standing for the Android VPN device on the JVM
 * (where addAddress, addRoute and addAllowedApplication cannot run and establish() gives null):
 * it records the configuration and establish() opens a VpnDevice.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;
    private String address;
    private final List<String> routes = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Keeps only the last address and checks none; Android takes several and throws
        // IllegalArgumentException for a bad one.
        this.address = address + "/" + prefixLength;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android first checks that the app is prepared; this does not.
        VpnDevice.address = address;
        VpnDevice.routes = routes;
        VpnDevice.allowedApplications = allowedApplications;
        return VpnDevice.establish();
    }
}
