package com.mirera.android.droidproxyclient2;

import android.net.VpnService;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.CountDownLatch;

/**
 * Handler for the traffic that the apps send into the VPN interface: each UDP packet goes out on
 * a protected DatagramChannel to its destination; the channel is registered on the selector that
 * ForwardTrafficHandler watches for the replies.
 */
public class BackwardTrafficHandler implements Runnable {

	private static final String TAG = "BwdTrafficHandler";

	private VpnService vpnService;
	private Selector udpSelector;
	private CountDownLatch latch;

	public BackwardTrafficHandler(VpnService vpnService, Selector udpSel, CountDownLatch latch) {
		this.vpnService = vpnService;
		udpSelector = udpSel;
		this.latch = latch;
	}

	@Override
	public void run() {
		byte[] packet = new byte[DroidProxyService.PACKET_BUFFER_SIZE];
		ByteBuffer read = ByteBuffer.wrap(packet);
		try {
			while (!Thread.interrupted() && !DroidProxyService.shutdown_requested) {
				FileInputStream in = DroidProxyService.in;
				read.clear();
				// the VPN interface does not block: 0 when it is not configured yet or has nothing to read
				int length = in == null ? 0 : in.getChannel().read(read);
				if (length < 0) {
					Log.w(TAG, "VPN interface closed");
					break;
				}
				if (length == 0) {
					Thread.sleep(10);
					continue;
				}
				ByteBuffer buffer = ByteBuffer.wrap(packet.clone(), 0, length);
				Packet parsed = new Packet(buffer);
				if (parsed.isUDP()) {
					sendUDP(parsed, buffer);
				}
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "interrupted");
		} catch (IOException e) {
			Log.w(TAG, "VPN interface read failed: " + e);
		}
		Log.w(TAG, "Bounced out of loop. Exiting....");
		latch.countDown();
	}

	private void sendUDP(Packet packet, ByteBuffer payload) throws IOException {
		DatagramChannel channel = DatagramChannel.open();
		vpnService.protect(channel.socket());
		channel.connect(new InetSocketAddress(packet.ip4Header.destinationAddress, packet.udpHeader.destinationPort));
		channel.configureBlocking(false);
		channel.register(udpSelector, SelectionKey.OP_READ, packet);
		udpSelector.wakeup();
		channel.write(payload);
	}
}
