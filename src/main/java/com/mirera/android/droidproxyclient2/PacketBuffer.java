/*
 * Holds one IPv4/TCP packet in a byte array and moves its header fields between that array and
 * plain Java fields. The array holds the packet starting at buf_offset. extract_headers parses the
 * array into the fields. fill_headers writes the fields back in network byte order, after which
 * calc_and_fill_ip_csum and calc_and_fill_tcp_csum compute checksums over the bytes just written,
 * so they must run after it. The get_/set_ accessors read or patch single fields directly in the
 * array, and the TCP ones locate the TCP header through the ip_hlen field.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class PacketBuffer
{
	boolean locally_created;
	
	/**
	 * Backing storage for the packet; the IP header starts at buf_offset inside it, and every
	 * accessor adds that offset.
	 */
	byte[] data;
	/**
	 * Byte offsets of IPv4 header fields, counted from buf_offset.
	 */
	public static final int IP_VER_HLEN_OFF = 0;
	public static final int IP_TOS_ECN_OFF = 1;
	public static final int IP_LENGTH_OFF = 2;
	public static final int IP_IDENTIFICATION_OFF = 4;
	public static final int IP_FRAGMENT_FLAGS_OFF = 6;
	public static final int IP_TTL = 8;
	public static final int IP_PROTOCOL_OFF = 9;
	public static final int IP_HDR_CSUM = 10;
	public static final int IP_SRC_ADDR_OFF = 12;
	public static final int IP_DST_ADDR_OFF = 16;
	
	/**
	 * Header length in bytes, i.e. the 4-bit IHL nibble times 4, so IHL 5 gives 20; TCP offsets
	 * are computed as buf_offset + ip_hlen.
	 */
	int ip_hlen;
	int ip_tot_len;
	int ip_identification; 
	int ip_fragment_flags;
	int ip_src_addr;
	int ip_dst_addr;
	
	
	/**
	 * Byte offsets of TCP header fields, counted from the start of the TCP header (buf_offset +
	 * ip_hlen).
	 */
	public static final int TCP_SRC_PORT_OFF = 0;
	public static final int TCP_DST_PORT_OFF = 2;
	public static final int TCP_SEQ_NUM_OFF = 4;
	public static final int TCP_ACK_NUM_OFF = 8;
	public static final int TCP_DATA_OFFSET_OFF = 12;
	public static final int TCP_FLAGS_OFF = 13;
	public static final int TCP_WIND_SIZE_OFF = 14;
	public static final int TCP_CHKSUM_OFF = 16;
	public static final int TCP_URG_POINTER_OFF = 18;
	public static final int TCP_OPTIONS_OFF = 20;

	/**
	 * Masks for the flags byte at TCP_FLAGS_OFF in the standard layout: FIN 0x01, SYN 0x02, RST
	 * 0x04, PSH 0x08, ACK 0x10.
	 */
	public static final int TCP_FIN = (1 << 0);
	public static final int TCP_SYN = (1 << 1);
	public static final int TCP_RST = (1 << 2);
	public static final int TCP_ACK = (1 << 4);
	public static final int TCP_PSH = (1 << 3);
	
	
	public static final short MIN_TCP_HDR_SIZE = 20;

	int tcp_src_port;
	int tcp_dst_port;
	long tcp_seq_num;
	long tcp_ack_num;
	int tcp_data_offset; // in bytes
	int tcp_flags;
	int tcp_wind_size ;
	int tcp_csum ;
	int tcp_urgent_ptr ;
	/**
	 * Bit set of options: fill_headers tests bit 0x01 to emit an MSS option, while extract_headers
	 * sets bit 0x02 when it parsed one.
	 */
	int tcp_options;
	int tcp_opt_mss ;
	/**
	 * Sequence space the segment occupies, as computed at the end of extract_headers.
	 */
	int tcp_len;
	
	int tcp_direction;	

	int buf_offset;
	
	int buf_id;
	int buf_state;
	
	/**
	 * Values kept in buf_state.
	 */
	public static final int PBUF_TAKEN = 2;
	public static final int PBUF_AVAILABLE = 1;
	public static final int PBUF_FREED = 0;
	
	
	long atp_seq_num;
	int  atp_session_id;
	int  atp_mtype;
	int  atp_flags;
	int  atp_tot_len;
	long atp_last_rtx;
	private boolean isTCP;
	private boolean isUDP;
	
	
	private static final String TAG = "PacketBuffer";

	/**
	 * Allocates the fixed-size buffer once; clear_headers then puts every parsed field in its
	 * empty state.
	 */
	PacketBuffer()
	{
		data = new byte[DroidProxyService.PACKET_BUFFER_SIZE];	// might wanna consider a 1500bytes packet
		buf_offset = 0;
		clear_headers();
	}
	
	/**
	 * Resets the parsed fields and buf_offset so the buffer can be reused; the bytes in data are
	 * left untouched.
	 */
	void clear_headers()
	{
		ip_hlen = 0;
		ip_tot_len = 0; 
		ip_identification = 0;
		// 16384 is 0x4000, the Don't Fragment bit within the 16-bit flags/fragment-offset word.
		ip_fragment_flags = 16384;
		ip_src_addr = 0;
		ip_dst_addr = 0;
		
		tcp_src_port = 0;
		tcp_dst_port = 0;
		tcp_seq_num = 0;
		tcp_ack_num = 0;
		tcp_data_offset = 0; // in bytes
		tcp_flags = 0;
		tcp_wind_size = 0;
		tcp_csum = 0;
		tcp_urgent_ptr = 0;
		tcp_options = 0;
		tcp_opt_mss = 0;
		tcp_len = 0;

		tcp_direction=0;

		buf_offset=0;
		
		atp_session_id = 0;
		atp_mtype = 0;
		atp_flags = 0;
		atp_tot_len = 0;
		atp_last_rtx = -1;
		
	
	}
	
	/**
	 * Serializes the fields into data at buf_offset, with protocol fixed to TCP and DF set.
	 * Identification and the IP checksum bytes are not written here, and the TCP checksum is
	 * copied from tcp_csum, so checksums must be recomputed afterwards.
	 */
	void fill_headers()
	{
	
		
		// fill in the IP headers
		data[buf_offset+IP_VER_HLEN_OFF] = (byte) (0x40 | (ip_hlen >> 2 & 0x0F));
		data[buf_offset+IP_VER_HLEN_OFF+1] = 0x00;	// no need to worry about ToS, ECN
		// multi-byte header fields are written in network (big endian) order
		data[buf_offset+IP_LENGTH_OFF] = (byte)((ip_tot_len & 0xFF00)>> 8);
		data[buf_offset+IP_LENGTH_OFF+1] = (byte)(ip_tot_len & 0xFF);
		data[buf_offset+IP_FRAGMENT_FLAGS_OFF] = 0x40;	// writing fragment flags, DONT FRAGMENT
		data[buf_offset+IP_FRAGMENT_FLAGS_OFF+1] = 0x00;	// fragment offset
		// TTL comes from tcp_defs.TCP_TTL, not from any field of this buffer.
		data[buf_offset+IP_TTL] = (byte)tcp_defs.TCP_TTL;		// writing time to live
		data[buf_offset+IP_PROTOCOL_OFF] = (byte)0x06;		// IPPROTO_TCP = 6;
		// Filling in the Source Address 
		data[buf_offset+IP_SRC_ADDR_OFF]= (byte) ((ip_src_addr & 0xFF000000) >> 24);
		data[buf_offset+IP_SRC_ADDR_OFF+1]= (byte) ((ip_src_addr & 0x00FF0000) >> 16);
		data[buf_offset+IP_SRC_ADDR_OFF+2]= (byte) ((ip_src_addr & 0x0000FF00) >> 8);
		data[buf_offset+IP_SRC_ADDR_OFF+3]= (byte) (ip_src_addr & 0x000000FF);
		data[buf_offset+IP_DST_ADDR_OFF]= (byte) ((ip_dst_addr & 0xFF000000) >> 24);
		data[buf_offset+IP_DST_ADDR_OFF+1]= (byte) ((ip_dst_addr & 0x00FF0000) >> 16);
		data[buf_offset+IP_DST_ADDR_OFF+2]= (byte) ((ip_dst_addr & 0x0000FF00) >> 8);
		data[buf_offset+IP_DST_ADDR_OFF+3]= (byte) (ip_dst_addr & 0x000000FF);

		// write the TCP headers
		int tcp_hdr_offset = buf_offset + ip_hlen;
		data[tcp_hdr_offset+TCP_SRC_PORT_OFF] = (byte) ((tcp_src_port & 0xFF00) >> 8);
		data[tcp_hdr_offset+TCP_SRC_PORT_OFF+1] = (byte) (tcp_src_port & 0x00FF);
		data[tcp_hdr_offset+TCP_DST_PORT_OFF] = (byte) ((tcp_dst_port & 0xFF00) >> 8);
		data[tcp_hdr_offset+TCP_DST_PORT_OFF+1] = (byte) (tcp_dst_port & 0x00FF);
		// The int mask sign-extends when widened to long, but the byte cast keeps only bits
		// 24..31, so the value written is still the top octet of the 32-bit number.
		data[tcp_hdr_offset+TCP_SEQ_NUM_OFF] = (byte) ((tcp_seq_num & 0xFF000000) >> 24);
		data[tcp_hdr_offset+TCP_SEQ_NUM_OFF+1] = (byte) ((tcp_seq_num & 0x00FF0000) >> 16);
		data[tcp_hdr_offset+TCP_SEQ_NUM_OFF+2] = (byte) ((tcp_seq_num & 0x0000FF00) >> 8);
		data[tcp_hdr_offset+TCP_SEQ_NUM_OFF+3] = (byte) (tcp_seq_num & 0x000000FF);
		data[tcp_hdr_offset+TCP_ACK_NUM_OFF] = (byte) ((tcp_ack_num & 0xFF000000) >> 24);
		data[tcp_hdr_offset+TCP_ACK_NUM_OFF+1] = (byte) ((tcp_ack_num & 0x00FF0000) >> 16);
		data[tcp_hdr_offset+TCP_ACK_NUM_OFF+2] = (byte) ((tcp_ack_num & 0x0000FF00) >> 8);
		data[tcp_hdr_offset+TCP_ACK_NUM_OFF+3] = (byte) (tcp_ack_num & 0x000000FF);
		// 4 reserved bits
		data[tcp_hdr_offset+TCP_DATA_OFFSET_OFF] = (byte) ((tcp_data_offset & 0x3C) << 2);
		// Example: tcp_data_offset 20 gives (20 & 0x3C) << 2 = 0x50, i.e. 5 words in the high
		// nibble.
		data[tcp_hdr_offset+TCP_FLAGS_OFF] = (byte) (tcp_flags & 0xFF);
		data[tcp_hdr_offset+TCP_WIND_SIZE_OFF] = (byte) ((tcp_wind_size & 0xFF00) >> 8);
		data[tcp_hdr_offset+TCP_WIND_SIZE_OFF+1] = (byte) (tcp_wind_size & 0x00FF);
		data[tcp_hdr_offset+TCP_CHKSUM_OFF] = (byte) ((tcp_csum & 0xFF00) >> 8);
		data[tcp_hdr_offset+TCP_CHKSUM_OFF+1] = (byte) ((tcp_csum & 0x00FF) );
		data[tcp_hdr_offset+TCP_URG_POINTER_OFF] = (byte) ((tcp_urgent_ptr & 0xFF00) >> 8);
		data[tcp_hdr_offset+TCP_URG_POINTER_OFF+1] = (byte) (tcp_urgent_ptr & 0x00FF);
		// Option bytes go right after the fixed 20-byte TCP header.
		if (tcp_options != 0)
		{
			tcp_hdr_offset += TCP_OPTIONS_OFF;
			if ((tcp_options & 0x01) != 0)
			{
				// The header must be at least 24 bytes (20 fixed plus 4 for MSS); with 20 the
				// method returns and the option area is not written.
				if (tcp_data_offset < 24)
				{
					return;
				}
				else
				{
					data[tcp_hdr_offset] = 2;	// option kind: MSS
					data[tcp_hdr_offset+1] = 4;	// option length
					data[tcp_hdr_offset+2] = 0x05;	// MSS = 0x05AA
					data[tcp_hdr_offset+3] = (byte)0xAA;

					//To DO : more tcp options can be added
				}
			}
		}
        
				

	}
	
	/**
	 * Parses the IP and TCP headers from data at buf_offset into the fields. If the lengths are
	 * bad, it logs them, zeroes ip_hlen and ip_tot_len, and returns early, leaving the other
	 * fields with their previous values. Callers can detect this by ip_hlen being 0.
	 */
	void extract_headers()
	{
		// IP headers
		ip_hlen = (data[buf_offset+IP_VER_HLEN_OFF] & 0xF) << 2;
		ip_tot_len = ((data[buf_offset+IP_LENGTH_OFF] & 0xFF) << 8) + (data[buf_offset+IP_LENGTH_OFF+1] & 0xFF);

		// Rejects a header shorter than the IPv4 minimum, a minimal TCP header that would run past
		// the array, or a total length that exceeds the array, before any further index is used.
		if (ip_hlen < ForwardTrafficHandler.IP4_HEADER_SIZE
				|| buf_offset + ip_hlen + MIN_TCP_HDR_SIZE > data.length
				|| buf_offset + ip_tot_len > data.length) {
			Log.e(TAG,
					String.format("extract_headers: bad length (%d %d %d %d)",
							ip_hlen, ip_tot_len, buf_offset, data.length));
			ip_hlen = 0;
			ip_tot_len = 0;
			return;
		}

		// Extracting source and destination address
		ip_src_addr = ((data[buf_offset+IP_SRC_ADDR_OFF] & 0xFF) << 24) | ((data[buf_offset+IP_SRC_ADDR_OFF+1] & 0xFF) << 16) | 
					((data[buf_offset+IP_SRC_ADDR_OFF+2] & 0xFF) << 8) | ((data[buf_offset+IP_SRC_ADDR_OFF+3] & 0xFF));
		ip_dst_addr = ((data[buf_offset+IP_DST_ADDR_OFF] & 0xFF) << 24) | ((data[buf_offset+IP_DST_ADDR_OFF+1] & 0xFF) << 16) | 
					((data[buf_offset+IP_DST_ADDR_OFF+2] & 0xFF) << 8) | ((data[buf_offset+IP_DST_ADDR_OFF+3] & 0xFF));

		// TCP headers
		int tcp_hdr_offset = buf_offset+ip_hlen;
		// Ports are assembled big-endian from two masked bytes, giving 0..65535.
		int temp_byte = ((data[tcp_hdr_offset+TCP_SRC_PORT_OFF] & 0xFF) << 8);
		tcp_src_port = (temp_byte | (data[tcp_hdr_offset+TCP_SRC_PORT_OFF + 1] & 0xFF));
		temp_byte = ((data[tcp_hdr_offset+TCP_DST_PORT_OFF] & 0xFF) << 8);
		tcp_dst_port = (temp_byte | (data[tcp_hdr_offset+TCP_DST_PORT_OFF + 1] & 0xFF));

		// extracting from Netorder and storing in host order
		tcp_seq_num = ((((long)data[tcp_hdr_offset+TCP_SEQ_NUM_OFF]) & 0xFF) << 24) | ((((long)data[tcp_hdr_offset+TCP_SEQ_NUM_OFF+1]) & 0xFF) << 16) | (((long)(data[tcp_hdr_offset+TCP_SEQ_NUM_OFF+2]) & 0xFF)<< 8) | ((long)(data[tcp_hdr_offset+TCP_SEQ_NUM_OFF+3]) & 0xFF);
		tcp_ack_num = ((((long)data[tcp_hdr_offset+TCP_ACK_NUM_OFF]) & 0xFF) << 24) | ((((long)data[tcp_hdr_offset+TCP_ACK_NUM_OFF+1]) & 0xFF) << 16) | (((long)(data[tcp_hdr_offset+TCP_ACK_NUM_OFF+2]) & 0xFF)<< 8) | ((long)(data[tcp_hdr_offset+TCP_ACK_NUM_OFF+3]) & 0xFF);
 		// High nibble times 4: 0x50 gives (0x50 & 0xF0) >> 2 = 20 bytes.
 		tcp_data_offset = (data[tcp_hdr_offset + TCP_DATA_OFFSET_OFF] & 0xF0) >> 2; 
		tcp_flags = (data[tcp_hdr_offset+TCP_FLAGS_OFF] & 0xFF);
		tcp_wind_size = (((data[tcp_hdr_offset+TCP_WIND_SIZE_OFF] & 0xFF) << 8) | (data[tcp_hdr_offset+TCP_WIND_SIZE_OFF+1] & 0xFF));
		tcp_csum = (((data[tcp_hdr_offset+TCP_CHKSUM_OFF] & 0xFF) << 8) | (data[tcp_hdr_offset+TCP_CHKSUM_OFF+1] & 0xFF));
		// The urgent pointer is not read from the packet.
		tcp_urgent_ptr = 0;
		
		
        // Payload length plus one for SYN or FIN. Example: a bare SYN with total 40, IP 20 and TCP
        // 20 gives 40 - 20 - 20 + 1 = 1, and 60 bytes carrying data with ACK only gives 20.
        tcp_len = ip_tot_len - ip_hlen - tcp_data_offset + (((tcp_flags & (TCP_SYN | TCP_FIN)) != 0) ? 1 : 0);

        
		//* Parse the TCP MSS option, if present. */
        tcp_options = tcp_opt_mss = 0;
        // Options are examined only when the TCP header is longer than 20 bytes and the whole
        // header lies inside ip_tot_len.
        if (tcp_data_offset > MIN_TCP_HDR_SIZE && ip_hlen + tcp_data_offset <= ip_tot_len) {
        	int opt_start = tcp_hdr_offset+TCP_OPTIONS_OFF;

        	// Only the first option's kind byte is inspected, so an MSS placed after a NOP or EOL
        	// is not picked up.
        	switch (data[opt_start]) {
        	case 0:	// end of option list
        		if (LogCtl.DEBUG) {Log.d(TAG, "tcp_parseopt: EOL");}
        		break;
        	case 1:	// no operation
        		if (LogCtl.DEBUG) {Log.d(TAG, "tcp_parseopt: NOP");}
        		break;
        	case 2:	// maximum segment size
        		if (LogCtl.DEBUG) {Log.d(TAG, "tcp_parseopt: MSS");}
        		// MSS is accepted only with length byte 4 and all 4 option bytes inside buf_offset
        		// + ip_tot_len; otherwise tcp_options stays 0.
        		if (data[opt_start+1] != 4 
        				|| opt_start + 4 > (buf_offset + ip_tot_len)) {
        			Log.e(TAG,
        					String.format("tcp_parseopt: bad length (%d %d %d %d)",
        							data[opt_start+1], opt_start, buf_offset,
        							ip_tot_len));
        			break;
        		}
        		tcp_options |= 2;
        		tcp_opt_mss = (((data[opt_start+2] & 0xFF) << 8) | (data[opt_start+3] & 0xFF));
        		break;
        	default:
        		if (LogCtl.DEBUG) {Log.d(TAG, "tcp_parseopt: other");}
        		// For other kinds, the length byte is read only to log a zero length; parsing
        		// stops there either way.
        		byte opt_len = data[opt_start+1];
        		if (opt_len == 0) {
        			Log.e(TAG, "tcp_parseopt: bad length\n");
        		}
        		break;
        	}
        }

				
	}
	
	/**
	 * Reads the address from the bytes rather than the field, and refreshes ip_src_addr as a side
	 * effect; it does not depend on ip_hlen.
	 */
	final int get_srcAddress()
	{
		ip_src_addr = ((data[buf_offset+IP_SRC_ADDR_OFF] & 0xFF) << 24) | ((data[buf_offset+IP_SRC_ADDR_OFF+1] & 0xFF) << 16) | 
		((data[buf_offset+IP_SRC_ADDR_OFF+2] & 0xFF) << 8) | ((data[buf_offset+IP_SRC_ADDR_OFF+3] & 0xFF));
		
		return ip_src_addr;
		
	}
	final int get_dstAddress()
	{
		ip_dst_addr = ((data[buf_offset+IP_DST_ADDR_OFF] & 0xFF) << 24) | ((data[buf_offset+IP_DST_ADDR_OFF+1] & 0xFF) << 16) | 
		((data[buf_offset+IP_DST_ADDR_OFF+2] & 0xFF) << 8) | ((data[buf_offset+IP_DST_ADDR_OFF+3] & 0xFF));
		return ip_dst_addr;
				
	}	
	
	/**
	 * Unsigned protocol byte, 0..255; 6 is TCP.
	 */
	final int get_protocol()
	{
		int protocol;
		protocol = data[buf_offset+IP_PROTOCOL_OFF] & 0xFF;
		return protocol;
	
	}
	
	/**
	 * Decodes the length from the bytes, independent of the ip_tot_len field.
	 */
	final int get_tot_length()
	{
		int totalLength;
		totalLength = ((data[buf_offset+IP_LENGTH_OFF] & 0xFF) << 8) + (data[buf_offset+IP_LENGTH_OFF+1] & 0xFF);
		return totalLength;
	
	}

	
	final int get_ip_csum()
	{
		int header_csum;
		header_csum = ((data[buf_offset+IP_HDR_CSUM] & 0xFF) << 8) +  (data[buf_offset+IP_HDR_CSUM+1] & 0xFF);
		return header_csum;
	
	}

	/**
	 * Locates the TCP header through the ip_hlen field, so that field must already be set, e.g. by
	 * extract_headers. The local variable shadows the field, which is not updated.
	 */
	final int get_tcp_csum()
	{
		int tcp_csum;
		tcp_csum = ((data[buf_offset+ip_hlen+TCP_CHKSUM_OFF] & 0xFF) << 8) +
					(data[buf_offset+ip_hlen+TCP_CHKSUM_OFF+1] & 0xFF);
		return tcp_csum;
	
	}

	/**
	 * Patches only the bytes in data; the tcp_csum field is unchanged.
	 */
	final void set_tcp_csum(int csum)
		{
			data[buf_offset+ip_hlen+TCP_CHKSUM_OFF] = (byte) ((csum & 0xFF00) >>> 8);
			data[buf_offset+ip_hlen+TCP_CHKSUM_OFF + 1] = (byte) (csum & 0xFF);
			
		
		}

	/**
	 * Returned as a long so a 32-bit value with the top bit set stays positive.
	 */
	final long get_tcp_ack_num()
	{
		
		int tcpOffset = buf_offset+ip_hlen;
		long ack_num = ((((long)data[tcpOffset+TCP_ACK_NUM_OFF]) & 0xFF) << 24) | ((((long)data[tcpOffset+TCP_ACK_NUM_OFF+1]) & 0xFF) << 16) | (((long)(data[tcpOffset+TCP_ACK_NUM_OFF+2]) & 0xFF)<< 8) | ((long)(data[tcpOffset+TCP_ACK_NUM_OFF+3]) & 0xFF);
		return ack_num;
		
	}

	/**
	 * Writes the low 32 bits of ack big-endian into the header located via ip_hlen.
	 */
	final void set_tcp_ack_num(long ack)
	{
		int tcpOffset = buf_offset + ip_hlen;
		data[tcpOffset+TCP_ACK_NUM_OFF] = (byte) ((ack & 0xFF000000) >>> 24);
		data[tcpOffset+TCP_ACK_NUM_OFF + 1] = (byte) ((ack & 0xFF0000) >>>16);
		data[tcpOffset+TCP_ACK_NUM_OFF + 2] = (byte) ((ack & 0xFF00) >>> 8);
		data[tcpOffset+TCP_ACK_NUM_OFF + 3] = (byte) (ack & 0xFF);
		
	
	}

	final long get_tcp_seq_num()
	{
		
		int tcpOffset = buf_offset+ip_hlen;
		long seq_num = ((((long)data[tcpOffset+TCP_SEQ_NUM_OFF]) & 0xFF) << 24) | ((((long)(data[tcpOffset+TCP_SEQ_NUM_OFF+1])) & 0xFF) << 16) | (((long)(data[tcpOffset+TCP_SEQ_NUM_OFF+2]) & 0xFF)<< 8) | ((long)(data[tcpOffset+TCP_SEQ_NUM_OFF+3]) & 0xFF);
		return seq_num;
		
	}

	/**
	 * Returns 0..65535, read big-endian from the header located via ip_hlen.
	 */
	final int get_tcp_wind_size()
	{
		return (((data[buf_offset+ip_hlen+TCP_WIND_SIZE_OFF] & 0xFF) << 8) +
				(data[buf_offset+ip_hlen+TCP_WIND_SIZE_OFF+1] & 0xFF));
	
	}
	
	final void set_tcp_wind_size(int wind_size)
	{
		
		int tcpOffset = buf_offset+ip_hlen;
		data[tcpOffset+TCP_WIND_SIZE_OFF] = (byte) ((wind_size & 0xFF00) >> 8);
		data[tcpOffset+TCP_WIND_SIZE_OFF+1] = (byte) (wind_size & 0xFF);
	
	}	
	/**
	 * Each byte is masked with 0xFF so it prints as 0..255 instead of a negative number.
	 */
	void  log_ip_addrs()
	{
		Log.w(TAG, String.format("src:%d.%d.%d.%d -> dst:%d.%d.%d.%d",
							     data[buf_offset+IP_SRC_ADDR_OFF] & 0xFF,
							     data[buf_offset+IP_SRC_ADDR_OFF+1] & 0xFF,
							     data[buf_offset+IP_SRC_ADDR_OFF+2] & 0xFF,
							     data[buf_offset+IP_SRC_ADDR_OFF+3] & 0xFF,
							     data[buf_offset+IP_DST_ADDR_OFF] & 0xFF,
							     data[buf_offset+IP_DST_ADDR_OFF+1] & 0xFF,
							     data[buf_offset+IP_DST_ADDR_OFF+2] & 0xFF,
							     data[buf_offset+IP_DST_ADDR_OFF+3] & 0xFF));
	}
	

    /**
     * Swaps the address fields, and the port fields only when isUDP is set; the bytes in data
     * change only when fill_headers is called afterwards. The rest only logs the swapped
     * addresses.
     */
    public void swapSourceAndDestination() {
        int ipSourceAddress = ip_src_addr;
        ip_src_addr = ip_dst_addr;
        ip_dst_addr = ipSourceAddress;
        if (isUDP) {
        int udpSourcePort = tcp_src_port;
        tcp_src_port = tcp_dst_port;
        tcp_dst_port = udpSourcePort;
        }
       // toByteArray returns the minimal two's-complement form, whose length can differ from 4.
       // getByAddress throws UnknownHostException for lengths other than 4 or 16; that exception
       // is caught and printed, and the swap still stands.
       byte[] InetSourceAddressBigEndian = BigInteger.valueOf(ip_src_addr).toByteArray();
        try {
        	InetAddress inet = InetAddress.getByAddress(InetSourceAddressBigEndian);
        	Log.w(TAG, "pbuf Inet data from swap  = " + inet);
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        }
        
        byte[] InetAddressBigEndian = BigInteger.valueOf(ip_dst_addr).toByteArray();
        try {
        	InetAddress inet = InetAddress.getByAddress(InetAddressBigEndian);
        	Log.w(TAG, "pbuf inet data = from swap" + inet);
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        }
        	
    }

    /**
     * Standard IPv4 header checksum over ip_hlen bytes, with the checksum field zeroed first so it
     * does not contribute to the sum.
     */
    void calc_and_fill_ip_csum()
	{
		// IP checksum is done only over the IP headers. 
		data[buf_offset+IP_HDR_CSUM] = 0;
		data[buf_offset+IP_HDR_CSUM+1] = 0;
		int chksum = 0;
		int b1, b2;
		// Steps in 16-bit words; an ip_hlen set by extract_headers is a multiple of 4, so there is
		// no odd trailing byte.
		for (int i=buf_offset; i<(buf_offset+ip_hlen); i+=2)
		{
			b1 = (data[i] & 0xFF) << 8;
			b2 = (data[i+1] & 0xFF);
			chksum += (b1 | b2);
		}
		// fold the carries twice, then take the one's complement
		chksum = ((chksum) >>> 16) + (chksum & 0xFFFF);
		// Example: a sum of 0x2B3C4 folds to 0x2 + 0xB3C4 = 0xB3C6, and its complement's low 16
		// bits, 0x4C39, are written.
		chksum = ~((chksum >>> 16) + chksum);
		data[buf_offset+IP_HDR_CSUM] = (byte) ((chksum & 0xFF00) >> 8);
		data[buf_offset+IP_HDR_CSUM+1] = (byte) (chksum & 0xFF);
		
	}


   /**
    * TCP checksum over the pseudo header plus the segment from the TCP header to buf_offset +
    * ip_tot_len. The addresses and lengths come from the fields, not the bytes, so those fields
    * must match what fill_headers wrote.
    */
   void calc_and_fill_tcp_csum()
	{
		int tcpBoth = this.ip_tot_len;
		int tcpHlen = this.ip_hlen;
		// TCP segment length for the pseudo header, e.g. 60 - 20 = 40.
		int bytesToAdd = tcpBoth - tcpHlen;
		int chksum = 0;
		int b1, b2;
		int i = buf_offset + ip_hlen;
		// doing the checksum of the TCP pseudo header
		data[i + TCP_CHKSUM_OFF] = 0;
		data[i + TCP_CHKSUM_OFF+1] = 0;
		// Each 32-bit address adds as two 16-bit words.
		chksum+= ((this.ip_src_addr & 0xFFFF0000) >>> 16);
		chksum += (this.ip_src_addr & 0x0000FFFF);
		chksum += ((this.ip_dst_addr & 0xFFFF0000) >>> 16);
		chksum += (this.ip_dst_addr & 0x0000FFFF);
		chksum += ((bytesToAdd + 6));	// 6 = protocol number for TCP
		// doing the checksum of the TCP segment
		while(i < buf_offset + ip_tot_len - 1)		// if odd then we have to handle a byte
		{
			b1 = (data[i] & 0xFF) << 8;
			b2 = (data[i+1] & 0xFF);
			chksum += (b1 | b2);
			i += 2;
		}
		// With an odd segment length, e.g. 21 bytes, the loop covers 20 bytes and the last byte is
		// added as a high byte padded with a zero low byte.
		if (i < buf_offset + ip_tot_len)
		{
			b1 = (data[i] & 0xFF) << 8;
			chksum += (b1 | 0);
		}
		// Fold the carries into 16 bits, then fold once more in case that addition itself carried.
		chksum = (chksum >>> 16) + (chksum & 0x0000FFFF);
		chksum = (((chksum) & 0xFFFF0000) != 0) 
		? (chksum & 0x0000FFFF) + (chksum >>> 16) : chksum;	// for the carry overflow, anyway we will be left with only 16 significant bits
		// Keep only the low 16 bits of the complement, so the stored value is 0..65535.
		chksum = ((~chksum) & 0x0000FFFF);
		data[buf_offset+ip_hlen+TCP_CHKSUM_OFF] = (byte) ((chksum & 0xFF00) >>> 8);
		data[buf_offset+ip_hlen+TCP_CHKSUM_OFF+1] = (byte) (chksum & 0xFF);

	}
	
}
