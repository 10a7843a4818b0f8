/*
 * Drives the app end to end under Robolectric against the provisioning and aliveness servers that
 * StandIns runs, with VpnDevice as the VPN interface whose packets the tests write and read. Each
 * test starts from the state AppTestSupport resets, usually opens the main screen with one
 * installed app selected and turns the VPN on through turnOn. Tests then check the app's static
 * flags, the request paths the provisioning server recorded, the messages the aliveness server
 * received, or the packets coming back out of VpnDevice. Waits go through system.runUntil with a
 * deadline in milliseconds.
 */
package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mirera.android.droidproxyclient2.stubs.StandIns;
import com.mirera.android.droidproxyclient2.stubs.VpnDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccelerationTest extends AppTestSupport {

    private static final String APP = "com.example.game";

    /**
     * Installs APP and saves a selection of just that app in the uid:label| form, then waits until
     * provisioning finished and the screen loaded that one app into selected_app_list.
     */
    private VPNOnOffActivity mainScreenWithAppSelected() throws Exception {
        installApp(APP, "Game");
        saveSelection(uid(APP) + ":Game|");
        VPNOnOffActivity main = openMainScreen();
        assertTrue(system.runUntil(() -> VPNOnOffActivity.isProvisioned && DroidProxyActivity.selected_app_list.size() == 1, 10000));
        return main;
    }

    /**
     * Opening the main screen alone must start the OVSDB side, provision through the mobile path,
     * register a non-empty token on the firebase path and obtain a 10.8.0.x address.
     */
    @Test
    public void provisioningAtMainScreenStartFillsTheOvsdbAndSendsTheToken() {
        openMainScreen();
        assertTrue(system.runUntil(() -> DroidProxyActivity.isOvsdbStarted && VPNOnOffActivity.isProvisioned
                && StandIns.provisioning.paths().contains("/mirera/provision/firebase"), 10000));
        assertTrue(StandIns.provisioning.paths().contains("/mirera/provision/mobile"));
        assertTrue(httpthread.vpnIp.startsWith("10.8.0."));
        String token = StandIns.provisioning.requests.stream().filter(r -> r.path.endsWith("/firebase"))
                .findFirst().get().body.optString("token_id");
        assertFalse(token.isEmpty());
    }

    @Test
    public void onConfiguresTheVpnForTheSelectedAppAndOffStopsEverything() throws Exception {
        // Turning on must route only the provisioned address as a /32, allow only APP and activate
        // the address; turning off must send the off request with that address and stop both
        // services and lwIP.
        VPNOnOffActivity main = mainScreenWithAppSelected();

        assertTrue(turnOn(main));
        assertEquals("ON", text(main, R.id.vpnOnOffButton));
        assertEquals(httpthread.vpnIp + "/32", VpnDevice.address);
        assertEquals(Arrays.asList(APP), VpnDevice.allowedApplications);
        assertTrue(StandIns.provisioning.paths().contains("/mirera/provision/active/on"));
        assertTrue(system.isRunning(ForegroundService.class));
        assertTrue(system.runUntil(() -> StandIns.aliveness.received.stream().anyMatch(m -> m.contains("HELLO_REQUEST")), 10000));

        main.findViewById(R.id.vpnOnOffButton).performClick();
        // the service reports off by itself, well before StopServiceAsyncTask would force it (after about 6 s)
        assertTrue(system.runUntil(() -> DroidProxyActivity.service_status == -1, 4000));
        // After the status flips, the screen still has to see the service stopped and close its
        // shutdown dialog.
        assertTrue(system.runUntil(() -> VPNOnOffActivity.isServiceStopped && VPNOnOffActivity.shutDownDialog == null, 15000));
        assertEquals(-1, DroidProxyActivity.service_status);
        assertTrue(StandIns.provisioning.requests.stream().anyMatch(r -> r.path.equals("/mirera/provision/active/off")
                && r.body.optString("vpn_ip").equals(httpthread.vpnIp)));
        assertFalse(system.isRunning(DroidProxyService.class));
        assertFalse(system.isRunning(ForegroundService.class));
        assertTrue(VPNOnOffActivity.isLwipStopped);
        assertEquals("OFF", text(main, R.id.vpnOnOffButton));
    }

    @Test
    public void udpFromAnAllowedAppGoesOutAndEachReplyComesBackWholeThroughTheVpn() throws Exception {
        VPNOnOffActivity main = mainScreenWithAppSelected();
        assertTrue(turnOn(main));
        // Port 0 lets the system pick a free loopback port; the thread answers exactly two
        // datagrams and swallows the error raised when try-with-resources closes the socket.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++) {
                        DatagramPacket request = new DatagramPacket(new byte[1500], 1500);
                        echo.receive(request);
                        byte[] reply = ("echo:" + new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        echo.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            server.start();
            // The packets look as if the app sent them from the VPN address, so they reach the
            // echo server only if the app forwards them out.
            byte[] app = InetAddress.getByName(httpthread.vpnIp).getAddress();
            VpnDevice.write(udpPacket(app, 40000, new byte[] {127, 0, 0, 1}, echo.getLocalPort(), "a".getBytes(StandardCharsets.UTF_8)));
            byte[] reply = VpnDevice.read(5000);
            // A second source port makes a separate flow, and the longer payload shows the reply
            // is not cut to the first one's size.
            VpnDevice.write(udpPacket(app, 40001, new byte[] {127, 0, 0, 1}, echo.getLocalPort(), "a longer second datagram".getBytes(StandardCharsets.UTF_8)));
            byte[] second = VpnDevice.read(5000);
            // A 20-byte IPv4 header plus an 8-byte UDP header put the payload at offset 28.
            assertEquals("echo:a longer second datagram", new String(second, 28, second.length - 28, StandardCharsets.UTF_8));

            ByteBuffer packet = ByteBuffer.wrap(reply);
            // echo:a is 6 bytes, so both the buffer and the total length at offset 2 must be 28 +
            // 6 = 34.
            assertEquals(28 + 6, reply.length);
            assertEquals(28 + 6, packet.getShort(2));
            assertEquals(17, packet.get(9));
            // The test expects Packet.checksum over the 20-byte header, starting from 0, to give
            // 0, the result for a header whose checksum field is correct.
            assertEquals(0, Packet.checksum(packet, 0, 20, 0));
            assertEquals(InetAddress.getByName("127.0.0.1"), InetAddress.getByAddress(Arrays.copyOfRange(reply, 12, 16)));
            assertEquals(InetAddress.getByAddress(app), InetAddress.getByAddress(Arrays.copyOfRange(reply, 16, 20)));
            // getShort is signed: without the mask, port 40000 reads as -25536.
            assertEquals(echo.getLocalPort(), packet.getShort(20) & 0xFFFF);
            assertEquals(40000, packet.getShort(22) & 0xFFFF);
            assertEquals(8 + 6, packet.getShort(24));
            long pseudo = 0x7F00 + 0x0001 + ((app[0] & 0xFF) << 8 | app[1] & 0xFF) + ((app[2] & 0xFF) << 8 | app[3] & 0xFF) + 17 + 14;
            // Starting from that sum, the 14 bytes of UDP header and payload must check to 0, so
            // the reply's checksum matches its addresses.
            assertEquals(0, Packet.checksum(packet, 20, 14, pseudo));
            assertEquals("echo:a", new String(reply, 28, 6, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aProxyFailureEndsInTheErrorStateAndTheServiceRecovers() throws Exception {
        VPNOnOffActivity main = mainScreenWithAppSelected();
        assertTrue(turnOn(main));

        StandIns.provisioning.dropPeers();
        assertTrue(system.runUntil(() -> main.getString(R.string.disconnected).equals(VPNOnOffActivity.proxyState), 10000));
        assertTrue(system.runUntil(() -> DroidProxyActivity.service_status == 0 && VPNOnOffActivity.isEstablished == 0
                && !VPNOnOffActivity.isFromErrorState, 20000));
        // once the service runs again, the app opens the main screen anew
        assertTrue(system.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        // Robolectric only records started activities, so the recorded intent is built into a
        // screen here.
        assertEquals("ON", text(open(VPNOnOffActivity.class, shadowOf(main).getNextStartedActivity()), R.id.vpnOnOffButton));
    }

    @Test
    public void aRemapRequestRemapsTheServiceAtMostThreeTimes() throws Exception {
        VPNOnOffActivity main = mainScreenWithAppSelected();
        assertTrue(turnOn(main));
        assertTrue(system.runUntil(() -> StandIns.aliveness.received.size() > 0, 10000));

        // Clearing the recorded requests means the path indexes below count only what the remap
        // sent.
        StandIns.provisioning.requests.clear();
        StandIns.aliveness.sendRemapRequest();
        assertTrue(system.runUntil(() -> StandIns.aliveness.received.stream().anyMatch(m -> m.contains("REMAP_REPLY")), 10000));
        assertEquals(1, VPNOnOffActivity.remapRetryCounter);
        assertTrue(system.runUntil(() -> StandIns.provisioning.paths().contains("/mirera/provision/active/on")
                && DroidProxyActivity.service_status == 0 && VPNOnOffActivity.isEstablished == 0, 30000));
        List<String> paths = StandIns.provisioning.paths();
        // The remap must deactivate, provision again through the mobile path and only then
        // activate, in that order.
        assertTrue(0 <= paths.indexOf("/mirera/provision/active/off") && paths.indexOf("/mirera/provision/active/off") < paths.indexOf("/mirera/provision/mobile"));
        assertTrue(paths.indexOf("/mirera/provision/mobile") < paths.indexOf("/mirera/provision/active/on"));
        assertTrue(system.isRunning(DroidProxyService.class));
        // a dropped connection: the monitor connects again and greets with its hello, not the remap reply
        StandIns.aliveness.received.clear();
        // Closing the server side makes the monitor reconnect, and its first message must be a
        // fresh hello.
        StandIns.aliveness.getConnections().forEach(connection -> connection.close());
        assertTrue(system.runUntil(() -> StandIns.aliveness.received.stream().anyMatch(m -> m.contains("HELLO_REQUEST")), 25000));
        assertFalse(StandIns.aliveness.received.stream().anyMatch(m -> m.contains("REMAP_REPLY")));
        // At 3 the limit is reached, so a further remap request must get no reply within the
        // second waited below.
        VPNOnOffActivity.remapRetryCounter = 3;
        StandIns.aliveness.received.clear();
        StandIns.aliveness.sendRemapRequest();
        system.runUntil(() -> false, 1000);
        assertFalse(StandIns.aliveness.received.stream().anyMatch(m -> m.contains("REMAP_REPLY")));
    }

    @Test
    public void aForcedStopAfterTheServiceThreadClosedTheInterfaceDoesNotThrow() throws Exception {
        // as the service thread's finally leaves it: streams closed and nulled, the interface not yet
        DroidProxyService.mInterface = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
        DroidProxyService.in = null;
        DroidProxyService.out = null;
        try {
            // create() then destroy() runs the service's teardown on this state; the test passes
            // if nothing is thrown.
            Robolectric.buildService(DroidProxyService.class).create().destroy();
        } finally {
            // Closed and cleared so no later test starts with this descriptor.
            DroidProxyService.mInterface.close();
            DroidProxyService.mInterface = null;
        }
    }

    @Test
    public void everyProxyStateIsShownOnTheMainScreen() throws Exception {
        VPNOnOffActivity main = openMainScreen();
        // The arrays are parallel: the status name at index i must show the string at the same
        // index, nine pairs in all.
        String[] states = {"NO_PEER_FOUND", "PEER_CONF_ERROR", "ESTABLISHED", "MANY_PEERS_FOUND", "HELLO_SENT",
                "INITIALIZED", "PEER_FOUND", "PEER_CON_RESET", "PEER_CONF_ERR"};
        int[] texts = {R.string.no_peer_found, R.string.peer_conf_error, R.string.established, R.string.many_peers_found,
                R.string.hello_sent, R.string.initialized, R.string.peer_found, R.string.peer_con_reset, R.string.peer_conf_err};
        for (int i = 0; i < states.length; i++) {
            JNIHandler.proxyStatus(states[i].getBytes(StandardCharsets.UTF_8));
            // Lets the work queued on the main thread run before the status text is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(texts[i]), text(main, R.id.vpnStatusText));
        }
    }

    @Test
    public void refusedActivationReprovisions() {
        openMainScreen();
        assertTrue(system.runUntil(() -> VPNOnOffActivity.isProvisioned, 10000));
        // A 403 refusal must make the app provision again through mobile/again and leave the
        // address not activated.
        StandIns.provisioning.activationStatus = 403;
        new vpnIpActivationAsyncTask(RuntimeEnvironment.getApplication(), true, "PROD").execute(null, null);
        assertTrue(system.runUntil(() -> StandIns.provisioning.paths().contains("/mirera/provision/mobile/again"), 10000));
        assertFalse(VPNOnOffActivity.isVpnIpActivated);
    }

    @Test
    public void provisioningErrorsAreShownAsToasts() throws Exception {
        openMainScreen();
        assertTrue(system.runUntil(() -> VPNOnOffActivity.isProvisioned, 10000));
        // With provisioning answering 500, the task must show the status code in a toast.
        StandIns.provisioning.provisioningStatus = 500;
        // a service waiting for the provisioning is let go when it fails
        DroidProxyService.dpServiceLatch = new CountDownLatch(1);
        new productionModeAsyncTask(RuntimeEnvironment.getApplication(), false, "PROD", "initialProvisioning").execute(null, null);
        assertTrue(system.runUntil(() -> ShadowToast.showedToast("HTTP Error :500"), 10000));
        assertTrue(DroidProxyService.dpServiceLatch.await(5, TimeUnit.SECONDS));

        // The host is swapped for a name under the reserved .example domain, which does not
        // resolve, and restored in finally so later tests reach the server.
        String host = httpthread.prodProvisioningIp;
        httpthread.prodProvisioningIp = "www.unknown-host.example";
        try {
            new productionModeAsyncTask(RuntimeEnvironment.getApplication(), false, "PROD", "initialProvisioning").execute(null, null);
            String unknownHost = RuntimeEnvironment.getApplication().getString(R.string.unknownHostExceptionToast);
            assertTrue(system.runUntil(() -> ShadowToast.showedToast(unknownHost), 10000));
        } finally {
            httpthread.prodProvisioningIp = host;
        }
    }

    /**
     * Builds a raw IPv4/UDP datagram: version 4 with a 20-byte header, identification 1, TTL 64,
     * protocol 17 and both checksums left 0; a 1-byte payload gives 29 bytes and a UDP length of
     * 9.
     */
    static byte[] udpPacket(byte[] source, int sourcePort, byte[] destination, int destinationPort, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(28 + payload.length);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload.length)).putShort((short) 1)
                .putShort((short) 0).put((byte) 64).put((byte) 17).putShort((short) 0).put(source).put(destination);
        packet.putShort((short) sourcePort).putShort((short) destinationPort).putShort((short) (8 + payload.length))
                .putShort((short) 0).put(payload);
        return packet.array();
    }
}
