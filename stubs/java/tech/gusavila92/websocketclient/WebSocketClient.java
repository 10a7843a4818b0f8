package tech.gusavila92.websocketclient;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for tech.gusavila92.websocketclient.WebSocketClient, which no registry here serves:
 * the members that AlivenessMonitorClient calls, handing the protocol on to
 * org.java-websocket:Java-WebSocket. Reconnects after the given delay when the connection drops,
 * unless close() was called.
 */
public abstract class WebSocketClient {
    private final URI uri;
    private int connectTimeout;
    private int readTimeoutSeconds = 60;
    private long reconnectDelay = -1;
    private volatile boolean closedByUser;
    private volatile Connection connection;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();

    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    /** Java-WebSocket checks liveness itself; the read timeout sets its lost-connection check. */
    public void setReadTimeout(int milliseconds) {
        // Only whole seconds count, rounded down with a floor of one (2500 gives 2, 500 gives 1),
        // whereas the real client uses the milliseconds as given.
        readTimeoutSeconds = Math.max(1, milliseconds / 1000);
    }

    public void enableAutomaticReconnection(long waitTimeBeforeReconnection) {
        reconnectDelay = waitTimeBeforeReconnection;
    }

    public void connect() {
        closedByUser = false;
        connection = new Connection(uri, connectTimeout);
        connection.setConnectionLostTimeout(readTimeoutSeconds);
        connection.connect();
    }

    public void send(String message) {
        connection.send(message);
    }

    public void sendPing(byte[] data) {
        PingFrame ping = new PingFrame();
        ping.setPayload(ByteBuffer.wrap(data));
        connection.sendFrame(ping);
    }

    public void close() {
        closedByUser = true;
        if (connection != null) {
            connection.close();
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {
        Connection(URI serverUri, int timeout) {
            super(serverUri, new org.java_websocket.drafts.Draft_6455(), null, timeout);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            WebSocketClient.this.onOpen();
        }

        @Override
        public void onMessage(String message) {
            onTextReceived(message);
        }

        @Override
        public void onMessage(ByteBuffer data) {
            onBinaryReceived(bytes(data));
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata frame) {
            super.onWebsocketPing(conn, frame);
            onPingReceived(bytes(frame.getPayloadData()));
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata frame) {
            onPongReceived(bytes(frame.getPayloadData()));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            onCloseReceived();
            if (!closedByUser && reconnectDelay >= 0) {
                new Thread(() -> {
                    try {
                        Thread.sleep(reconnectDelay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!closedByUser) {
                        WebSocketClient.this.connect();
                    }
                }, "WebSocketReconnect").start();
            }
        }

        @Override
        public void onError(Exception ex) {
            onException(ex);
        }
    }
}
