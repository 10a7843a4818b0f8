package com.mirera.android.droidproxyclient2.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the aliveness monitor (WebSocket over TLS, port 9002, /alivenessmonitor): HELLO_REPLY to
 * HELLO_REQUEST, pong to ping (Java-WebSocket answers pings itself), and sendRemapRequest for a
 * run that wants the client to remap.
 */
public class AlivenessServer extends WebSocketServer {

    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile int pings;

    public AlivenessServer() throws Exception {
        super(new InetSocketAddress(ProvisioningServer.PUBLIC_ADDRESS, 9002));
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(StandIns.tls()));
    }

    public void sendRemapRequest() {
        broadcast("{\"method_type\":\"REMAP_REQUEST\"}");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        try {
            if ("HELLO_REQUEST".equals(new JSONObject(message).optString("method_type"))) {
                conn.send("{\"method_type\":\"HELLO_REPLY\"}");
            }
        } catch (Exception e) {
            conn.close();
        }
    }

    @Override
    public void onWebsocketPing(WebSocket conn, org.java_websocket.framing.Framedata frame) {
        pings++;
        super.onWebsocketPing(conn, frame);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
