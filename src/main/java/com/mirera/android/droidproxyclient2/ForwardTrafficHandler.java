/*
 * Waits on the shared UDP selector for readable DatagramChannels. Each datagram is read into one
 * reused buffer after 28 bytes reserved for the IPv4 and UDP headers, the key's attached Packet
 * fills in those headers, and the whole packet is written to the tun output channel. The loop runs
 * until the thread is interrupted or a shutdown is requested, and then counts down the latch that
 * threadExecutor is waiting on.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Handler to monitor UDP forward traffic for Linux sockets
 * 
 *
 */
public class ForwardTrafficHandler implements Runnable {

	private static final String TAG = "FwdTrafficHandler";

	public static final int IP4_HEADER_SIZE = 20;
	public static final int UDP_HEADER_SIZE = 8;
	/**
	 * 20 + 8 = 28 bytes are left at the front of the buffer for the headers.
	 */
	private static final int HEADER_SIZE = IP4_HEADER_SIZE + UDP_HEADER_SIZE;

	public ForwardTrafficHandler(Selector udpSel, CountDownLatch latch) throws IOException {
		udpSelector=udpSel;
        this.latch = latch;
	}
	
	private CountDownLatch latch;
	public Selector udpSelector;


	@Override
	public void run() {
		// Allocate the buffer for a single packet.
		ByteBuffer packet = ByteBufferPool.acquire(); 

		int last_bytes = 0;
		int num;

		do {
			
			try {
				// A count of 0 means the select returned with no ready keys; the thread then
				// sleeps 10 ms, and an interrupt during that sleep ends the loop.
				num = udpSelector.select();
			} catch (IOException e1) {
				e1.printStackTrace();
				num=0;
			}

			if (num == 0)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			else {
				Set<SelectionKey> keys = udpSelector.selectedKeys();
				Iterator<SelectionKey> i = keys.iterator();

				while (i.hasNext() && !Thread.interrupted()) {
					SelectionKey key = i.next();
					if (key.isValid() && key.isReadable()) {
						// Removing the key from the selected set keeps it from being reported
						// again on the next select.
						i.remove();
						packet.clear();
						packet.position(HEADER_SIZE);
						DatagramChannel inputChannel = (DatagramChannel) key
								.channel();
						try {
							last_bytes = inputChannel.read(packet);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						((Packet) key.attachment()).updateUDPBuffer(packet,
								last_bytes);
						// The position is set again after updateUDPBuffer. For a 100-byte datagram
						// the position becomes 128, and flip then makes the write send bytes 0 to
						// 127, headers included.
						packet.position(HEADER_SIZE + last_bytes);
						try {
							packet.flip();
							DroidProxyService.out.write(packet);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}

		} while (!Thread.interrupted() && !DroidProxyService.shutdown_requested);

		Log.w(TAG, "Bounced out of loop. Exiting....");
		// Releases threadExecutor's await, which makes start_process return.
		latch.countDown();

	}
}
