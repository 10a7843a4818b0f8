package com.mirera.android.droidproxyclient2;

import java.nio.ByteBuffer;

/**
 * Hands out buffers that hold one packet of the VPN interface.
 */
public class ByteBufferPool {

	public static ByteBuffer acquire() {
		return ByteBuffer.allocateDirect(DroidProxyService.PACKET_BUFFER_SIZE);
	}
}
