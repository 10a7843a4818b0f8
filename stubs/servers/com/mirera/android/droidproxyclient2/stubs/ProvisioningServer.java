package com.mirera.android.droidproxyclient2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the provisioning server (HTTPS, port 8084, paths under /mirera/provision/) that the
 * app's host names www.provisioning.example and www.provisioning-test.example point at here. It
 * allots a vpn_ip per device_id and answers with its own public address as the proxy's; it also
 * stands for that proxy's peer (TCP 7704, the port of transact's peer_opts row) and for the
 * test server's iperf port (TCP 5201).
 */
public class ProvisioningServer {

    public static final String PUBLIC_ADDRESS = "127.0.0.1";

    /** One request as the server got it. */
    public static class Request {
        public final String host;
        public final String path;
        public final JSONObject body;

        Request(String host, String path, JSONObject body) {
            this.host = host;
            this.path = path;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> vpnIps = new HashMap<>();
    private final List<Socket> peers = new CopyOnWriteArrayList<>();
    private HttpsServer http;
    private ServerSocket peerListener, iperfListener;
    /** Status of /mobile answers; another value than 200 makes provisioning fail. */
    public volatile int provisioningStatus = 200;
    /** Status of /active/on answers for provisioned devices. */
    public volatile int activationStatus = 200;
    public volatile String message = "";
    public volatile String display = "off";
    public volatile int iperfBytes;

    public void start() throws Exception {
        http = HttpsServer.create(new InetSocketAddress(PUBLIC_ADDRESS, 8084), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(StandIns.tls()));
        http.createContext("/mirera/provision/", this::handle);
        http.start();
        peerListener = listen(7704, this::peer);
        iperfListener = listen(5201, this::iperf);
    }

    public void stop() {
        http.stop(0);
        close(peerListener);
        close(iperfListener);
        dropPeers();
    }

    /** Closes the connections of the proxy peers, as a failing proxy would see it. */
    public void dropPeers() {
        for (Socket peer : peers) {
            close(peer);
        }
        peers.clear();
    }

    /** Stops accepting proxy peers, so that the next proxy start finds none. */
    public void refusePeers() {
        close(peerListener);
    }

    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Request request : requests) {
            paths.add(request.path);
        }
        return Collections.unmodifiableList(paths);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(new Request(host == null ? "" : host.replaceAll(":.*", ""), path, body));
            String device = body.optString("device_id");
            switch (path.substring("/mirera/provision".length())) {
                case "/mobile":
                case "/mobile/again":
                    status = provisioningStatus;
                    JSONObject result = new JSONObject();
                    result.put("vpn_ip", vpnIp(device));
                    result.put("proxy_public_ip", PUBLIC_ADDRESS);
                    answer.put("result", result);
                    break;
                case "/active/on":
                    synchronized (vpnIps) {
                        status = vpnIps.containsKey(device) ? activationStatus : 404;
                    }
                    break;
                case "/message":
                    answer.put("result", new JSONObject().put("message", message).put("display", display));
                    break;
                case "/mobile/off":
                case "/active/off":
                case "/firebase":
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String vpnIp(String device) {
        synchronized (vpnIps) {
            return vpnIps.computeIfAbsent(device, d -> "10.8.0." + (vpnIps.size() + 2));
        }
    }

    // a proxy peer: answers the proxy's HELLO and keeps the connection until it is dropped
    private void peer(Socket socket) throws IOException {
        peers.add(socket);
        byte[] hello = new byte[128];
        if (socket.getInputStream().read(hello) > 0) {
            socket.getOutputStream().write("HELLO_REPLY\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void iperf(Socket socket) throws IOException {
        try (Socket s = socket) {
            iperfBytes += s.getInputStream().readAllBytes().length;
        }
    }

    interface Connection {
        void accept(Socket socket) throws IOException;
    }

    private static ServerSocket listen(int port, Connection connection) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(PUBLIC_ADDRESS, port));
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> {
                        try {
                            connection.accept(socket);
                        } catch (IOException ignored) {
                            close(socket);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in listener " + port);
        thread.setDaemon(true);
        thread.start();
        return listener;
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
