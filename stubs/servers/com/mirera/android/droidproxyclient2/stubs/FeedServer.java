package com.mirera.android.droidproxyclient2.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the news feed at https://feed.example/news/: serves the JSON files of the small
 * made-up feed in stubs/feed over HTTPS on port 443, with the stand-ins' certificate (StandIns.tls).
 */
public class FeedServer {
    private final Path root;
    private HttpsServer server;

    public FeedServer(Path root) {
        this.root = root;
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(ProvisioningServer.PUBLIC_ADDRESS, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandIns.tls()));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
