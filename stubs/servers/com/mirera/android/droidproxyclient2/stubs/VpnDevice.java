package com.mirera.android.droidproxyclient2.stubs;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the VPN device that VpnService.Builder.establish() opens on Android: a packet
 * socket pair; the app gets one end as its VPN interface, and a run or a test writes packets into
 * the other end (as the apps would send them) and reads what the app writes back.
 */
public class VpnDevice {
    static {
        System.loadLibrary("droidproxy");
    }

    public static volatile String address;
    public static volatile List<String> routes = new ArrayList<>();
    public static volatile List<String> allowedApplications = new ArrayList<>();
    private static ParcelFileDescriptor device;

    private static native boolean connect(int appFd, int deviceFd);

    static synchronized ParcelFileDescriptor establish() throws IOException {
        if (device != null) {
            device.close();
        }
        File placeholder = new File("/dev/null");
        ParcelFileDescriptor app = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
        device = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
        if (!connect(app.getFd(), device.getFd())) {
            throw new IOException("no socket pair for the VPN device");
        }
        return app;
    }

    /** Sends one packet into the VPN interface. */
    public static void write(byte[] packet) throws IOException {
        new FileOutputStream(device.getFileDescriptor()).write(packet);
    }

    /** The next packet that the app wrote to the VPN interface, or null after timeoutMillis. */
    public static byte[] read(long timeoutMillis) throws IOException, InterruptedException {
        FileInputStream in = new FileInputStream(device.getFileDescriptor());
        long end = System.currentTimeMillis() + timeoutMillis;
        while (in.available() == 0) {
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(10);
        }
        byte[] packet = new byte[65536];
        int length = in.read(packet);
        return Arrays.copyOf(packet, Math.max(length, 0));
    }
}
