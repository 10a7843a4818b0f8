package com.mirera.android.droidproxyclient2;

/**
 * Constants for the TCP stack. The err_t codes run from 0 (ERR_OK) down to -15.
 */
public class TCPDefs {

    private final String TAG = this.getClass().getName();

    //segment option field
    public static final int TF_SEG_OPTS_MSS = 0x01;
    public static final int TF_SEG_OPTS_TS = 0x02;
    public static final int TF_SEG_OPTS_MSS_LEN = 4;
    // checksum has passed or is not necessary
    public static final int TF_SEG_DATA_CHECKSUMMED = 0x04;

    //err_t
    public static final int ERR_OK = 0;
    public static final int ERR_MEM = -1;
    public static final int ERR_BUF = -2;
    public static final int ERR_TIMEOUT = -3;
    /** Routing problem. */
    public static final int ERR_RTE = -4;
    /** Operation in progress */
    public static final int ERR_INPROGRESS = -5;
    /** Illegal value. */
    public static final int ERR_VAL = -6;
    /** Operation would block. */
    public static final int ERR_WOULDBLOCK = -7;
    /** Address in use. */
    public static final int ERR_USE = -8;
    public static final int ERR_ISCONN = -9;

    public static final int ERR_ABRT = -10;    /* Connection aborted. */
    public static final int ERR_RST = -11;    /* Connection reset. */
    public static final int ERR_CLSD = -12;    /* Connection closed. */
    public static final int ERR_CONN = -13;    /* Not connected. */

    public static final int ERR_ARG = -14;    /* Illegal argument. */

    public static final int ERR_IF = -15;    /* Low-level netif error */


    /**
     * Timer tick. TCP_FINAL_WAIT is 20 ticks for 500 ms, which gives 25 ms per tick.
     */
    public static final int TCP_TMR_TICK = 25;
    public static final int TCP_MAXRTX = 12;    
    public static final int TCP_HLEN = 20;

    /**
     * TCP_MSS is declared below, so the qualified name TCPDefs.TCP_MSS is needed for this forward
     * reference to compile. As a constant it still folds to 32 * 1450 = 46400.
     */
    public static final int TCP_WND = 32 * TCPDefs.TCP_MSS; //46400;
    public static final int TCP_MSS = 1450;
    /**
     * 32 * 1450 = 46400 bytes, the same size as TCP_WND.
     */
    public static final int TCP_SND_BUF = 32 * TCP_MSS; //46400;
    public static final int TCP_QUEUE_OOSEQ = 1;
    public static final boolean TCP_NO_DELAYED_ACK = true;
    
    // TF_ACK_DELAY - if PCB is flagged TF_ACK_DELAY, an pure ACK is to be sent out in delayed mode
    public static final short  TF_ACK_DELAY = 0x01;

    // indicates if delayed ACK should be sent out instantly
    public static final short TF_ACK_NOW	= 0x02;

    /**
     * The short pcb flags take single bits 0x01 to 0x80, so they fit one byte and can be ORed
     * together. A new flag needs an unused bit.
     */
    public static final short  TF_INFR	= 0x04;

    public static final short TF_TIMESTAMP	= 0x08;

    public static final short TF_RXCLOSED	= 0x10;

    public static final int TCP_INPUT_MODE_FASTTMR = 1;
    public static final int TCP_INPUT_MODE_SLOWTMR = 2;
    public static final int TCP_INPUT_MODE_ATP_INPUT = 3;
    public static final int TCP_INPUT_MODE_NORMAL = 0;

    public static final short TF_NODELAY	= 0x40;
    public static final short TF_NAGLEMEMERR = 0x80;


    public static final short TF_FIN	 = 0x20;
    /**
     * These reuse 0x20, 0x10 and 0x08, the values of TF_FIN, TF_RXCLOSED and TF_TIMESTAMP. Keep
     * them out of the same flags field as the short flags.
     */
    public static final int TF_GOT_FIN	= 0x20;
    public static final int TF_CLOSED	= 0x10;
    public static final int TF_RESET	= 0x08;
    public static final int NET_FACING_PCB = 1;
    public static final int TERM_FACING_PCB = 0;
    

    public static final int TCP_TTL = 0xFF;

    //TCP connection state
    public static final int TS_CLOSED = 0;
    public static final int TS_LISTEN = 1;
    public static final int TS_SYN_SENT = 2;
    public static final int TS_SYN_RCVD = 3;
    public static final int TS_ESTABLISHED = 4;
    public static final int TS_FIN_WAIT_1 = 5;
    public static final int TS_FIN_WAIT_2 = 6;
    public static final int TS_CLOSE_WAIT = 7;
    public static final int TS_CLOSING = 8;
    public static final int TS_LAST_ACK = 9;
    public static final int TS_TIME_WAIT = 10;


    /** Time to wait before timing out an connected socket. */
    public static final int TCP_KEEPIDLE_DEFAULT     = 400;

    public static final int ATP_TUNNEL_TIME_OUT = 1600;

    public static final int ATP_NACK_RTX_TIMER = 5;

    public static final int ATP_ECHO_TIMER = 400;

    /**
     * 46400 / 4 = 11600 bytes.
     */
    public static final int TCP_WND_UPDATE_THRESHOLD = (TCP_WND / 4);

    public static final int TCP_SYNMAXRTX = 6;

    public static final int TCP_FINAL_WAIT = 20; // 500ms

}
