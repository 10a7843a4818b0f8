package com.mirera.android.droidproxyclient2;

import java.util.ArrayList;
import java.util.List;

public class tcp_pcb {

    /* Common members of all PCB types */
    int local_ip;
    int remote_ip;

    //the peer pcb (the pcb facing the other side of the connection)
    tcp_pcb peer_pcb;
    int conn_direction; //identifies whether the defined pcb is facing terminating (0) or wide direction (network) facing (1)

    int recv_flags = 0;
    int local_port;
    int remote_port;
    long last_keep_sent; //last keep-alive transmitted

    short flags;	//pcb flags, like ACK_DELAY or ACK_NOW
    short rtime;

    short ttl;

    short tos;
    short prio;
    int state;
    int mss;
    long snd_lbb;
    /* sequence number mapping to last buffered byte */
    int snd_wnd;
    /* sender window */
    int snd_flightsize;

    long snd_wl1, snd_wl2;	/**< Sequence and acknowledgement numbers of last
				window update. */
    long snd_nxt;
    /* next new seqno to be sent */
    int rcv_wnd;
    /* receiver window. */
    long rcv_nxt;
    /* next seqno expected */
    int rcv_ann_wnd;
    /* receiver window to announce */
    long rcv_ann_right_edge;
    /* announced right edge of window to remote */

    /* Timers */
    RunningAverageBuffer rtt_tracker;

    /* tcp timer variables */
    long rttest;
    /* rtt estimate */
    long rtseq;
    /* sequence no being timed */
    short rto;
    /* retransmission time-out in slow timer ticks */
    short nrtx;
    /* number of retransmissions */

    RunningAverageBuffer atp_rtt_ctl_tracker;
    RunningAverageBuffer atp_rtt_data_tracker;

    /* fast retransmit/recovery */
    short dupacks;
    long lastack;
    /* Highest acknowledged seqno. */
    int acked;

    /* Congestion control */
    int cwnd;
    int ssthresh;
    short atp_rto_data; //atp provided rto time for next pack entering through this session to transmit
    short atp_rto_ctl;  //atp provided rto time for next pack entering through this session to transmit
    long atp_final_seqno_rcv;
    long atp_rcv_highest;
    int packs_since_last_ack;
    boolean peer_congested;

    int uid;

    short persist_cnt;
    short zero_wind_backoff;

    long last_act_tmr;

    long keep_idle;
    short keep_cnt_sent;

    List<PacketBuffer> unsent, unacked, ooseq, received;

    int session_id;
    int		atp_dups_received;
    long	data_rcved, data_sent;

    tcp_pcb(){
        //addressing
        uid = -1;

        peer_pcb = null;

        rtime = -1;	//-1 means at rest
        ttl = tcp_defs.TCP_TTL;
        tos = 0;

        state = tcp_defs.TS_CLOSE_WAIT;
        rto = 1;
        /* retransmission time-out in slow timer ticks */
        rcv_wnd = tcp_defs.TCP_WND;
        rcv_ann_wnd = tcp_defs.TCP_WND;
        snd_flightsize = 0;
        mss = tcp_defs.TCP_MSS;

        cwnd = 1;

        rtt_tracker = new RunningAverageBuffer();

        last_act_tmr = tcp_utils.tcp_coarse_ticks;	//ticks
        keep_idle = tcp_defs.TCP_KEEPIDLE_DEFAULT;
        keep_cnt_sent = 0;

        unsent = new ArrayList<PacketBuffer>();
        unacked = new ArrayList<PacketBuffer>();
        ooseq = new ArrayList<PacketBuffer>();
        received = new ArrayList<PacketBuffer>();

        session_id = -1;
        atp_final_seqno_rcv = 0;
        atp_rcv_highest = 0;
        packs_since_last_ack = 0;
        peer_congested = false;

        atp_dups_received = 0;
        data_rcved = 0;
        data_sent = 0;
    }

    void set_iss(long iss) {
        snd_wl2 = iss;
        snd_nxt = iss;	/* Next new sequence number is ISS. */
        snd_lbb = iss - 1;
        lastack = iss - 1; /* Initialize lastack (by one byte) */
    }

}
