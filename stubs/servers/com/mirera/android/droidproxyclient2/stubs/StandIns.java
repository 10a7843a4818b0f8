package com.mirera.android.droidproxyclient2.stubs;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in servers on this machine once per JVM: the provisioning server (with the
 * proxy peer and the iperf port), the aliveness monitor and the news feed. The JVM finds them
 * under the app's host names through the hosts file stubs/hosts (-Djdk.net.hosts.file), and all
 * of them speak TLS with the certificate for those names that the build makes
 * (target/stubs/servers.jks; the tests' JVM trusts it).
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

    static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(Paths.get("target/stubs/servers.jks").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }
}
