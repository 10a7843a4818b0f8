package com.mirera.android.droidproxyclient2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class pcb_lists {
    static final Object term_pcbs_lock = new Object();
    static final Object net_pcbs_lock = new Object();

    List<tcp_pcb> term_active_pcbs;
    List<tcp_pcb> term_timewait_pcbs;
    boolean term_active_pcbs_changed;
    List<tcp_pcb> net_active_pcbs;
    List<tcp_pcb> net_timewait_pcbs;
    boolean net_active_pcbs_changed;

    //session id control
    private int atp_sid_ctr;

    public pcb_lists() {
        term_active_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
        term_timewait_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
        term_active_pcbs_changed = false; //whenever we add or remove a pcb from term_active_pcbs this flag is set to true

        net_active_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
        net_timewait_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
        net_active_pcbs_changed = false; //whenever we add or remove a pcb from net_active_pcbs this flag is set to true

        atp_sid_ctr = 0;
    }

    int atp_get_next_sid() {
        if (++atp_sid_ctr > 32767) {
            atp_sid_ctr = 1;
        }
        return atp_sid_ctr;
    }
}
