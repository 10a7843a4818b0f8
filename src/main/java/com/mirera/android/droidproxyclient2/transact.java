/*
 * Builds OVSDB transact requests as JSON text and hands each one to the native client through
 * DroidProxyJNILib.execOVSDBClient, one operation per call. provisionOVSDB inserts the proxy's
 * rows into the "vWan" database and a mobile_proxy row into "adaraWan". storeVpnIP and
 * storeServiceStatus later update those rows, and cleanOVSDB deletes them. The update and delete
 * requests find their rows only through values that provisionOVSDB writes (vpnprefix 32, rounds 0,
 * port 7704, srcport 0, last 0). So provisioning has to run before the updates, and changing one
 * of those inserted values means changing the matching where clause too. No method reads a result
 * back from the native call.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

import org.json.JSONObject;

public class transact {

    private static final String TAG = "OVSDBclientTransact";

    /**
     * Rewrites the vpnip column of rows whose vpnprefix is 32, which is the value provisionOVSDB
     * gives the mobile_proxy row it inserts; before provisioning no row matches and nothing is
     * updated.
     */
    public static void storeVpnIP(String vpnIp) {
        String vpnIpTxn = "[\"adaraWan\"," +
                "{\"op\":\"update\", " +
                "\"table\":\"mobile_proxy\", " +
                "\"row\":{\"vpnip\":" + JSONObject.quote(vpnIp) + "}, " +
                "\"where\":[[\"vpnprefix\", \"==\", 32]]}]";
        Log.w(TAG, "transact = "+ vpnIpTxn);
        DroidProxyJNILib.execOVSDBClient(vpnIpTxn);
    }

    /**
     * Writes the same status number into two databases, mobile_proxy in "adaraWan" and proxyopts
     * in "vWan", each selected by a value provisionOVSDB inserted. The int is concatenated as a
     * bare JSON number, so 1 gives "servicestatus": 1.
     */
    public static void storeServiceStatus(int serviceStatus) {
        String servStatus = "[\"adaraWan\"," +
                "{\"op\":\"update\", " +
                "\"table\":\"mobile_proxy\", " +
                "\"row\":{\"servicestatus\": "+ serviceStatus +"}, " +
                "\"where\":[[\"vpnprefix\", \"==\", 32]]}]";
        DroidProxyJNILib.execOVSDBClient(servStatus);

        // Reuses the variable for the second request; proxyopts rows are matched by rounds == 0,
        // which both provisioning branches insert.
        servStatus = "[\"vWan\"," +
                "{\"op\":\"update\", " +
                "\"table\":\"proxyopts\", " +
                "\"row\":{\"servicestatus\": "+ serviceStatus +"}, " +
                "\"where\":[[\"rounds\", \"==\", 0]]}]";
        DroidProxyJNILib.execOVSDBClient(servStatus);

    }

    /**
     * Inserts eight rows in a fixed order: four shared ones, three chosen by
     * SettingsActivity.testMode, then the mobile_proxy row. It returns 1 without looking at what
     * the native calls did.
     */
    public static int provisionOVSDB(String vpnIp, String prodProvisioningIp) {
        // source is this device's address from Utils.getIPAddress(true), and peerd is the
        // provisioning server address; port 7704 is the value cleanOVSDB later deletes this row
        // by.
        String transact = "[\"vWan\"," +
                "{\"op\":\"insert\", "+
                "\"table\":\"peer_opts\", "+
                "\"row\":{" +
                "\"source\": \""+ new Utils().getIPAddress(true) +"\"," +
                "\"peerd\": "+ JSONObject.quote(prodProvisioningIp) +", " +
                "\"port\":7704," +
                "\"noconnect\":false, " +
                "\"interface\":\"General\", " +
                "\"hblimit\":1000, " +
                "\"interval\":10, " +
                "\"rate\":90 " +
                "}}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        transact = "[\"vWan\"," +
                "{\"op\":\"insert\", "+
                "\"table\":\"tcp_quickstart\", " +
                "\"row\": {" +
                "\"srcaddr\":"+ JSONObject.quote(vpnIp) +"," +
                "\"dstaddr\":\"0.0.0.0\", " +
                "\"srcport\":0, " +
                "\"dstport\":0," +
                "\"qs_option\":true," +
                "\"session_cnt\":1, " +
                "\"qs_rate\":10000000, " +
                "\"qs_rtt\":9000} " +
                "}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        transact = "[\"vWan\"," +
                "{\"op\":\"insert\", "+
                "\"table\":\"tcp_quickstart\", " +
                "\"row\": {" +
                "\"srcaddr\":\"0.0.0.0\"," +
                "\"dstaddr\":"+ JSONObject.quote(vpnIp) +", " +
                "\"srcport\":0, " +
                "\"dstport\":0," +
                "\"qs_option\":true," +
                "\"session_cnt\":1, " +
                "\"qs_rate\":10000000, " +
                "\"qs_rtt\":9000} " +
                "}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        // Anchor row pointing at the provisioning server; its last value of 0 is the key
        // cleanOVSDB deletes by.
        transact = "[\"vWan\"," +
                "{\"op\":\"insert\", "+
                "\"table\":\"p_anchor_gen_reply\", "+
                "\"row\":{" +
                "\"ptr_to_elem\":0," +
                "\"generation\":0," +
                "\"anchornpx\": "+ JSONObject.quote(prodProvisioningIp) +", " +
                "\"dstnetwork\": \"0.0.0.0\", " +
                "\"dstprefix\": 32,"+
                "\"last\":0 " +
                "} }]";
        DroidProxyJNILib.execOVSDBClient(transact);

        // The test-mode flag selects between two sets of three rows that differ only in dedup_opt
        // (0 here, 1 in test mode), ramdictsize (0 versus 10) and dedup_enable (false versus
        // true).
        if (!SettingsActivity.testMode) {

            // Like the quickstart pair, dedup_opts gets one row with the VPN address as source and
            // one with it as destination, both with srcport 0.
            transact = "[\"vWan\"," +
                    "{\"op\":\"insert\", " +
                    "\"table\":\"dedup_opts\", " +
                    "\"row\":{" +
                    "\"srcaddr\": " + JSONObject.quote(vpnIp) + " , " +
                    "\"dstaddr\": \"0.0.0.0\", " +
                    "\"protocol\":\"DEDUP\"," +
                    "\"dedup_opt\": 0," +
                    "\"gen_cnt\":1, " +
                    "\"srcport\":0," +
                    "\"dstport\":0, " +
                    "\"dscp\":0, " +
                    "\"intf\":\"Logical\"" +
                    "}}]";
            DroidProxyJNILib.execOVSDBClient(transact);

            transact = "[\"vWan\"," +
                    "{\"op\":\"insert\", " +
                    "\"table\":\"dedup_opts\", " +
                    "\"row\":{" +
                    "\"srcaddr\": \"0.0.0.0\" , " +
                    "\"dstaddr\": "+ JSONObject.quote(vpnIp) +", " +
                    "\"protocol\":\"DEDUP\"," +
                    "\"dedup_opt\": 0," +
                    "\"gen_cnt\":1, " +
                    "\"srcport\":0," +
                    "\"dstport\":0, " +
                    "\"dscp\":0, " +
                    "\"intf\":\"Logical\"" +
                    "}}]";
            DroidProxyJNILib.execOVSDBClient(transact);

            // Int and boolean literals concatenate into bare JSON values, so + 0 + yields 0 and +
            // false + yields false. rounds 0 is what storeServiceStatus and cleanOVSDB match on,
            // and servicestatus starts at 0.
            transact = "[\"vWan\"," +
                    "{\"op\":\"insert\", "+
                    "\"table\":\"proxyopts\", "+
                    "\"row\":{" +
                    "\"debug\":" + 0 + ",\"rounds\":" + 0 + ",\"sw_times\":" + 0 + ",\"sw_sleep\":" + 1000+
                    ",\"sw_buffergoal\":" + 0 + ",\"nethang\":" + 0 + ",\"peer_snd_rcv\":" + 0 +
                    ",\"noqs\":" + 0 + ",\"ramdictsize\":" + 0 + ",\"disvrrpchk\":" + 0 +
                    ",\"tracelvl\":" + 0 + ",\"deduptmr\":" + 0 + ",\"intfrmtmr\":" + 0 +
                    ",\"halfclosedto\":" + 0 + ",\"peerloss_dropflows\":" + false +
                    ",\"threadm\":" + 0 + ",\"dedup_enable\":" + false + ",\"div_recv\":" + 0 +
                    ",\"div_send\":" + 0 + ",\"time_wait\":" + 0 + ",\"flowtimeout\":" + 0 +
                    ",\"bufsz\":" + 0 + ",\"flow_rcv\":" + 0 + ",\"flow_snd\":" + 0 +
                    ",\"spoof_snd\":" + 0 + ",\"anchor_tmr\":" + 0 + ",\"proxytype\":\"HUB\"" +
                    ",\"servicestatus\":0}}]";
            DroidProxyJNILib.execOVSDBClient(transact);
        } else {

            transact = "[\"vWan\"," +
                    "{\"op\":\"insert\", " +
                    "\"table\":\"dedup_opts\", " +
                    "\"row\":{" +
                    "\"srcaddr\": " + JSONObject.quote(vpnIp) +  " , " +
                    "\"dstaddr\": \"0.0.0.0\", " +
                    "\"protocol\":\"DEDUP\"," +
                    "\"dedup_opt\": 1," +
                    "\"gen_cnt\":1, " +
                    "\"srcport\":0," +
                    "\"dstport\":0, " +
                    "\"dscp\":0, " +
                    "\"intf\":\"Logical\"" +
                    "}}]";
            DroidProxyJNILib.execOVSDBClient(transact);

            transact = "[\"vWan\"," +
                    "{\"op\":\"insert\", " +
                    "\"table\":\"dedup_opts\", " +
                    "\"row\":{" +
                    "\"srcaddr\": \"0.0.0.0\" , " +
                    "\"dstaddr\": "+ JSONObject.quote(vpnIp) +", " +
                    "\"protocol\":\"DEDUP\"," +
                    "\"dedup_opt\": 1," +
                    "\"gen_cnt\":1, " +
                    "\"srcport\":0," +
                    "\"dstport\":0, " +
                    "\"dscp\":0, " +
                    "\"intf\":\"Logical\"" +
                    "}}]";
            DroidProxyJNILib.execOVSDBClient(transact);

            transact = "[\"vWan\"," +
                    "{\"op\":\"insert\", "+
                    "\"table\":\"proxyopts\", "+
                    "\"row\":{" +
                    "\"debug\":" + 0 + ",\"rounds\":" + 0 + ",\"sw_times\":" + 0 + ",\"sw_sleep\":" + 1000 +
                    ",\"sw_buffergoal\":" + 0 + ",\"nethang\":" + 0 + ",\"peer_snd_rcv\":" + 0 +
                    ",\"noqs\":" + 0 + ",\"ramdictsize\":" + 10 + ",\"disvrrpchk\":" + 0 +
                    ",\"tracelvl\":" + 0 + ",\"deduptmr\":" + 0 + ",\"intfrmtmr\":" + 0 +
                    ",\"halfclosedto\":" + 0 + ",\"peerloss_dropflows\":" + false +
                    ",\"threadm\":" + 0 + ",\"dedup_enable\":" + true + ",\"div_recv\":" + 0 +
                    ",\"div_send\":" + 0 + ",\"time_wait\":" + 0 + ",\"flowtimeout\":" + 0 +
                    ",\"bufsz\":" + 0 + ",\"flow_rcv\":" + 0 + ",\"flow_snd\":" + 0 +
                    ",\"spoof_snd\":" + 0 + ",\"anchor_tmr\":" + 0 + ",\"proxytype\":\"HUB\"" +
                    ",\"servicestatus\":0}}]";
            DroidProxyJNILib.execOVSDBClient(transact);
        }

        // The mobile_proxy row in "adaraWan" is inserted last, with vpnprefix 32 and servicestatus
        // 0; storeVpnIP, storeServiceStatus and cleanOVSDB all select it by that prefix.
        transact = "[\"adaraWan\"," +
                "{\"op\":\"insert\", "+
                "\"table\":\"mobile_proxy\", "+
                "\"row\":{" +
                "\"vpnip\": "+ JSONObject.quote(vpnIp) +" , " +
                "\"vpnprefix\": 32 ,"+
                "\"servicestatus\": 0 " +
                "}}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        return 1;
    }

    /**
     * Deletes the rows provisionOVSDB created with one request per table, each matched by a value
     * provisioning wrote, and returns 1 without checking results. Any other row in these tables
     * that shares the matched value is deleted as well.
     */
    public static int cleanOVSDB () {

        String transact = "[\"vWan\"," +
                "{\"op\":\"delete\", "+
                "\"table\":\"peer_opts\", "+
                "\"where\":[[\"port\", \"==\", 7704]]}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        transact = "[\"vWan\"," +
                "{\"op\":\"delete\", "+
                "\"table\":\"tcp_quickstart\", " +
                "\"where\":[[\"srcport\", \"==\", 0]]}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        transact = "[\"vWan\"," +
                "{\"op\":\"delete\", "+
                "\"table\":\"p_anchor_gen_reply\", " +
                "\"where\":[[\"last\", \"==\", 0]]}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        transact = "[\"vWan\"," +
                "{\"op\":\"delete\", "+
                "\"table\":\"dedup_opts\", "+
                "\"where\":[[\"srcport\", \"==\", 0]]}]";

        DroidProxyJNILib.execOVSDBClient(transact);

        transact = "[\"adaraWan\"," +
                "{\"op\":\"delete\", " +
                "\"table\":\"mobile_proxy\", " +
                "\"where\":[[\"vpnprefix\", \"==\", 32]] " +
                "}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        transact = "[\"vWan\"," +
                "{\"op\":\"delete\", "+
                "\"table\":\"proxyopts\", "+
                "\"where\":[[\"rounds\", \"==\", 0]]}]";
        DroidProxyJNILib.execOVSDBClient(transact);

        return 1;
    }


}
