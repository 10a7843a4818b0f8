package com.mirera.android.droidproxyclient2.stubs;

import java.nio.file.Paths;

/**
 * Starts the stand-in servers on this machine once per JVM: the provisioning server (with the
 * proxy peer and the iperf port), the aliveness monitor and the news feed. The JVM finds them
 * under the app's host names through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
public class StandIns {
    public static ProvisioningServer provisioning;
    public static AlivenessServer aliveness;
    public static FeedServer feed;

    public static synchronized void start() throws Exception {
        if (provisioning != null) {
            return;
        }
        provisioning = new ProvisioningServer();
        provisioning.start();
        aliveness = new AlivenessServer();
        aliveness.start();
        feed = new FeedServer(Paths.get("stubs/feed").toAbsolutePath());
        feed.start();
    }
}
