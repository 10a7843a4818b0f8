/*
 * Integer constants for a message protocol: message type codes and their byte lengths, connection
 * status codes, packet buffer sizes, and codes for deduplication messages. A few of the lengths
 * are computed from ATP_MTYPE_BASE_HLEN.
 */
package com.mirera.android.droidproxyclient2;

public class atp_defs {

    public static final int  PACKET_BUFFER_POOL_SIZE =  4000;

    public static final int NO_CHECKING_TAIL = -2;

    public static final int PACKET_BUFFER_SIZE = 1510;

    public static final int ATP_MTYPE_CLOSE_ACK_LEN= 12;

    public static final int ATP_MTYPE_ECHO_LEN= 12;


    public static final int ATP_MTYPE_CLOSE = 6;
    /**
     * ATP_MTYPE_ECHO_LEN, ATP_MTYPE_CLOSE_ACK_LEN and ATP_MTYPE_ABORT_LEN also equal 12, but they
     * are written as literals, so changing this value doesn't change them.
     */
    public static final int ATP_MTYPE_BASE_HLEN = 12;


    /**
     * 12 + 4 = 16.
     */
    public static final int ATP_MTYPE_CLOSE_LEN = ATP_MTYPE_BASE_HLEN + 4;

    /**
     * The dedup codes 123, 126 and 127 all sit below DEDUP_MSG_DIRECT_MIN of 128, and
     * DIRECT_LEN_OFFSET is 127.
     */
    public static final int  DEDUP_MSG_SYNC = 126;
    public static final int ATP_MTYPE_ECHO_ACK= 13;

    public static final int DEDUP_MSG_DATA_INDEX = 123;

    public static final int DEDUP_BLOCK_SIZE = 128; // 128 bytes

    public static final int DEDUP_MSG_DIRECT_MIN=  128;

    public static final int ATP_MTYPE_DATA = 0;

    public static final int  DIRECT_LEN_OFFSET =  127;

    /**
     * 0xF9 and 0xE3 exceed 127, so comparing them with a signed Java byte needs the byte masked
     * with 0xFF first.
     */
    public static final int ATP_MAGIC_A_1= 0xF9;
    public static final int ATP_MAGIC_A_2 = 0x49;
    public static final int ATP_MAGIC_A_3 = 0x09;
    public static final int ATP_MAGIC_A_4 = 0xE3;

    public static final int ATP_MTYPE_CLOSE_ACK= 7;
    public static final int DEDUP_MSG_SYNC_ACK = 127;
    public static final int DEDUP_MSG_INDEX_MAX =  63;

    public static final int ATP_MTYPE_ACK_REQ = 3;
    /**
     * The type code 12 equals ATP_MTYPE_ECHO_LEN and the base header length, so the value alone
     * doesn't say which is meant.
     */
    public static final int ATP_MTYPE_ECHO=  12;
    public static final int ATP_MTYPE_DATA_HLEN =  16;

    public static final int ATP_MTYPE_ACK_REQ_LEN =  16;

    public static final int ATP_MTYPE_NACK_LEN_V  = 20;

    public static final int  ATP_MTYPE_RTT_REQ_LEN = 16;
    public static final int  ATP_MTYPE_RTT_REQ = 9;
    public static final int  ATP_MTYPE_RTT_RESP_LEN = 16;
    public static final int  ATP_MTYPE_RTT_RESP = 10;

    public static final int  ATP_MTYPE_DEDUP_REQ_LEN = 16;

    public static final int ATP_MTYPE_DEDUP_REQ = 14;

    public static final int ATP_MTYPE_DEDUP_RESP_LEN = 16;
    public static final int ATP_MTYPE_DEDUP_RESP= 15;


    public static final int  ATP_MTYPE_ABORT_LEN = 12;
    public static final int ATP_MTYPE_ABORT = 11;

    public static final int ATP_MTYPE_INIT_ACK_LEN = ATP_MTYPE_BASE_HLEN;
    public static final int ATP_MTYPE_INIT_ACK = 5;

    public static final int ATP_MTYPE_ACK_LEN = 16;


    public static final int  ATP_MTYPE_ERROR_LEN = 16;
    public static final int ATP_MTYPE_ERROR = 8;
    /**
     * 12 + 4 + 8 = 24.
     */
    public static final int ATP_MTYPE_INIT_LEN = ATP_MTYPE_BASE_HLEN+4+8;

    public static final int ATP_STATUS_CLOSED = 28;
    public static final int  ATP_MTYPE_INIT = 4;  

    public static final int  ATP_STATUS_TIME_WAIT = 29;

    public static final int ATP_MAX_PEER_UNSENT_SIZE =   600;

    public static final int ATP_MAX_NACKS = 20;


    public static final int ATP_ACK_DELAY =  10;

    public static final int ATP_STATUS_CLOSE_RCVED2 = 27;

    public static final int ATP_STATUS_CLOSE_RCVED = 26;
    public static final int  ATP_STATUS_CLOSE_SENT2 = 25;

    public static final int ATP_STATUS_CLOSE_SENT = 24;

    public static final int ATP_STATUS_ESTABLISHED = 23;

    public static final int ATP_STATUS_REQUEST_RCVED = 22;

    public static final int  ATP_STATUS_REQUEST_SENT = 21 ;

    /**
     * The status codes run from ATP_STATUS_NONE at 20 to ATP_STATUS_TIME_WAIT at 29 with no gaps,
     * and none of them overlaps a message type code.
     */
    public static final int  ATP_STATUS_NONE = 20;

    public static final int ATP_MTYPE_NACK = 2;
}
