/*
 * Parses an IPv4 header, and the UDP header that follows when the protocol is UDP, from a
 * ByteBuffer in network byte order, leaving the buffer's position at the payload. For a reply,
 * updateUDPBuffer writes fresh IPv4 and UDP headers into another buffer by absolute index, with
 * the addresses and ports swapped. It computes both checksums with checksum, seeding the UDP one
 * with the pseudo-header sum.
 */
package com.mirera.android.droidproxyclient2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * An IPv4 packet read from the VPN interface, with its UDP header when it carries UDP.
 */
public class Packet {

	/**
	 * IP protocol number of UDP.
	 */
	public static final int UDP = 17;

	public IP4Header ip4Header;
	public UDPHeader udpHeader;
	public ByteBuffer backingBuffer;

	/**
	 * Parses the headers from the buffer's position on; the position is left at the payload.
	 */
	public Packet(ByteBuffer buffer) throws UnknownHostException {
		ip4Header = new IP4Header(buffer);
		if (ip4Header.protocol == UDP) {
			// Other protocols leave udpHeader null, which is what isUDP reports.
			udpHeader = new UDPHeader(buffer);
		}
		backingBuffer = buffer;
	}

	public boolean isUDP() {
		return udpHeader != null;
	}

	/**
	 * Writes the headers of the reply to this packet into the start of buffer, whose payload
	 * already stands after the headers: addresses and ports swapped, lengths and checksums for
	 * payloadSize bytes of payload.
	 */
	public void updateUDPBuffer(ByteBuffer buffer, int payloadSize) {
		int headers = ForwardTrafficHandler.IP4_HEADER_SIZE + ForwardTrafficHandler.UDP_HEADER_SIZE;
		int udpLength = ForwardTrafficHandler.UDP_HEADER_SIZE + payloadSize;
		byte[] source = ip4Header.destinationAddress.getAddress();
		byte[] destination = ip4Header.sourceAddress.getAddress();

		// Version 4 goes in the high nibble and a header length of 5 words (20 bytes) in the low
		// one.
		buffer.put(PacketBuffer.IP_VER_HLEN_OFF, (byte) 0x45);
		buffer.put(PacketBuffer.IP_TOS_ECN_OFF, (byte) ip4Header.typeOfService);
		buffer.putShort(PacketBuffer.IP_LENGTH_OFF, (short) (headers + payloadSize));
		buffer.putShort(PacketBuffer.IP_IDENTIFICATION_OFF, (short) ip4Header.identification);
		buffer.putShort(PacketBuffer.IP_FRAGMENT_FLAGS_OFF, (short) 0x4000); // don't fragment
		buffer.put(PacketBuffer.IP_TTL, (byte) 64);
		buffer.put(PacketBuffer.IP_PROTOCOL_OFF, (byte) UDP);
		// The header checksum covers its own field, so the field must be zero while the sum is
		// taken.
		buffer.putShort(PacketBuffer.IP_HDR_CSUM, (short) 0);
		for (int i = 0; i < 4; i++) {
			buffer.put(PacketBuffer.IP_SRC_ADDR_OFF + i, source[i]);
			buffer.put(PacketBuffer.IP_DST_ADDR_OFF + i, destination[i]);
		}
		buffer.putShort(PacketBuffer.IP_HDR_CSUM, (short) checksum(buffer, 0, ForwardTrafficHandler.IP4_HEADER_SIZE, 0));

		int udp = ForwardTrafficHandler.IP4_HEADER_SIZE;
		buffer.putShort(udp, (short) udpHeader.destinationPort);
		buffer.putShort(udp + 2, (short) udpHeader.sourcePort);
		buffer.putShort(udp + 4, (short) udpLength);
		// The same holds for the UDP checksum, whose sum runs over the UDP header and the payload.
		buffer.putShort(udp + 6, (short) 0);
		// pseudo header: addresses, protocol and UDP length
		long pseudo = sum(source) + sum(destination) + UDP + udpLength;
		int udpChecksum = checksum(buffer, udp, udpLength, pseudo);
		// A computed 0 is sent as 0xFFFF, because 0 in this field means no checksum for UDP over
		// IPv4.
		buffer.putShort(udp + 6, (short) (udpChecksum == 0 ? 0xFFFF : udpChecksum));
	}

	private static long sum(byte[] address) {
		return ((address[0] & 0xFF) << 8 | (address[1] & 0xFF)) + ((address[2] & 0xFF) << 8 | (address[3] & 0xFF));
	}

	// one's complement of the one's complement sum of the 16-bit words
	static int checksum(ByteBuffer buffer, int offset, int length, long sum) {
		for (int i = 0; i < length; i += 2) {
			int high = buffer.get(offset + i) & 0xFF;
			// An odd final byte is paired with a zero low byte.
			int low = i + 1 < length ? buffer.get(offset + i + 1) & 0xFF : 0;
			sum += high << 8 | low;
		}
		// Carries above 16 bits are folded back in: 0x12345 becomes 0x2345 + 1 = 0x2346, and the
		// result is ~0x2346 & 0xFFFF = 0xDCB9.
		while ((sum >> 16) != 0) {
			sum = (sum & 0xFFFF) + (sum >> 16);
		}
		return (int) (~sum & 0xFFFF);
	}

	public static class IP4Header {
		public int version;
		public int headerLength;
		public int typeOfService;
		public int totalLength;
		public int identification;
		public int ttl;
		public int protocol;
		public int headerChecksum;
		public InetAddress sourceAddress;
		public InetAddress destinationAddress;

		IP4Header(ByteBuffer buffer) throws UnknownHostException {
			int start = buffer.position();
			int versionAndLength = buffer.get() & 0xFF;
			version = versionAndLength >> 4;
			// IHL counts 32-bit words, so a first byte of 0x45 gives version 4 and 5 * 4 = 20
			// bytes.
			headerLength = (versionAndLength & 0x0F) * 4;
			typeOfService = buffer.get() & 0xFF;
			// Masking keeps the 16-bit fields unsigned, since getShort returns a signed value.
			totalLength = buffer.getShort() & 0xFFFF;
			identification = buffer.getShort() & 0xFFFF;
			buffer.getShort(); // flags and fragment offset
			ttl = buffer.get() & 0xFF;
			protocol = buffer.get() & 0xFF;
			headerChecksum = buffer.getShort() & 0xFFFF;
			byte[] address = new byte[4];
			buffer.get(address);
			sourceAddress = InetAddress.getByAddress(address);
			buffer.get(address);
			destinationAddress = InetAddress.getByAddress(address);
			// Skips any options, so the next read starts at the UDP header.
			buffer.position(start + headerLength);
		}

		@Override
		public String toString() {
			return "IP4Header{version=" + version + ", IHL=" + headerLength + ", TOS=" + typeOfService
					+ ", totalLength=" + totalLength + ", identification=" + identification
					+ ", TTL=" + ttl + ", protocol=" + protocol + ", headerChecksum=" + headerChecksum
					+ ", sourceAddress=" + sourceAddress.getHostAddress()
					+ ", destinationAddress=" + destinationAddress.getHostAddress() + "}";
		}
	}

	public static class UDPHeader {
		public int sourcePort;
		public int destinationPort;
		public int length;
		public int checksum;

		UDPHeader(ByteBuffer buffer) {
			sourcePort = buffer.getShort() & 0xFFFF;
			destinationPort = buffer.getShort() & 0xFFFF;
			length = buffer.getShort() & 0xFFFF;
			checksum = buffer.getShort() & 0xFFFF;
		}
	}
}
