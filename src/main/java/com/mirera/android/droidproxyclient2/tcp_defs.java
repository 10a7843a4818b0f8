package com.mirera.android.droidproxyclient2;

public class tcp_defs {

    public static final int TCP_QUEUE_OOSEQ = 1;
    public static final int TCP_HLEN = 20;

    //this for sorting the sending pcb(can be terminating or network pcb)
    public static final int TERM_FACING_PCB = 0;
    public static final int NET_FACING_PCB = 1;

    public static final int TCP_INPUT_MODE_NORMAL = 0;
    public static final int TCP_INPUT_MODE_FASTTMR = 1;
    public static final int TCP_INPUT_MODE_SLOWTMR = 2;
    public static final int TCP_INPUT_MODE_ATP_INPUT = 3;


    /* TCP states. */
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

    public static final short TF_ACK_DELAY = 0x01;
    public static final short TF_ACK_NOW = 0x02;
    public static final short TF_INFR = 0x04;
    public static final short TF_TIMESTAMP = 0x08;
    public static final short TF_RXCLOSED = 0x10;
    public static final short TF_FIN = 0x20;
    public static final int TF_GOT_FIN = 0x20;
    public static final short TF_NODELAY = 0x40;
    public static final short TF_NAGLEMEMERR = 0x80;

    public static final int ERR_ABRT = -10;
    public static final int ERR_ARG = -14;
    public static final int ERR_BUF = -2;
    public static final int ERR_CLSD = -12;
    public static final int ERR_CONN = -13;
    public static final int ERR_IF = -15;
    public static final int ERR_INPROGRESS = -5;
    public static final int ERR_ISCONN = -9;
    public static final int ERR_MEM = -1;
    public static final int ERR_OK = 0;
    public static final int ERR_RST = -11;
    public static final int ERR_RTE = -4;
    public static final int ERR_TIMEOUT = -3;
    public static final int ERR_USE = -8;
    public static final int ERR_VAL = -6;
    public static final int ERR_WOULDBLOCK = -7;

    public static final int BACKWARD_DIR = 0x01;
    public static final int FORWARD_DIR = 0;

    public static final int TF_RESET = 0x08;
    public static final int TF_CLOSED = 0x10;


    public static final int TCP_FINAL_WAIT = 20;    /* TCP_FINAL_WAIT time */
    public static final int TCP_MAXRTX = 12;    /* Maximum number of retransmissions of data segments. */
    public static final int TCP_SYNMAXRTX = 6;    /* Maximum number of retransmissions of SYN segments. */
    public static final int TCP_MSS = 1450;   /* TCP Maximum segment size. */
    public static final int TCP_SND_BUF = 46400;   /* TCP sender buffer space (bytes). */
    public static final int TCP_WND = TCP_SND_BUF;/* TCP receive window. */
    public static final int TCP_WND_UPDATE_THRESHOLD= ((TCP_WND) / 4);   /* Treshold to transmit a window update. */

    public static final int TCP_TTL = 255;
    public static final int TCP_TMR_TICK = 25; /* The TCP coarse timer period in slow timer ticks */
   
    public static final int ATP_TUNNEL_TIME_OUT = 1600; /* In ATP, time out after which
							     the loss of all tunnels is attributed to
							     the mobile's own network. */
    
    public static final int ATP_NACK_RTX_TIMER = 5; /* we may re-send NACK, if some sent already are lost; how many clock ticks to wait before go for re-sending */

    
    public static final int ATP_ECHO_TIMER = 400; /* period at which the control channel
								      senders send zero payload packets */

    public static final int TCP_KEEPIDLE_DEFAULT = ATP_ECHO_TIMER;
    public static final boolean  TCP_NO_DELAYED_ACK =  true;
}
