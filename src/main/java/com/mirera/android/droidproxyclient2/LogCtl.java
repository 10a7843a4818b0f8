/*
 * Holds process-wide logging switches that other classes read directly, such as INFO and
 * UI_TRACE_PRINT. The non-final flags can change at run time. set_trace_level maps a numeric level
 * to the four level flags VERB, DEBUG, INFO and WARN and returns text describing the result.
 */
package com.mirera.android.droidproxyclient2;

import android.util.Log;

public class LogCtl {
    // Configure desired logging/debugging output
    static boolean VERB  = true;
    static boolean DEBUG = true;
    static boolean INFO  = true;
    static boolean WARN  = true;
    public static final boolean USE_C_CSUM         = true;
    static boolean AUTO_RECONNECT = true;
    public static boolean FRAME_CAPTURE = true;
    public static final boolean SASL_AUTH          = true;
    public static final boolean STATS_PRINT        = true;
    public static final boolean PBUF_LIST_PRINT    = false;
    public static final boolean PCB_LOOKUP_PRINT   = false;
    public static final boolean PBUF_ALLOC_MONITOR = false;
    public static final boolean BYPASS_MODE        = false;
    public static final boolean USE_C_TUNNEL_SOCKET = false;
    public static final boolean ENABLE_AATP = false;

    private static final String TAG = "LogCtl";
    public static boolean DEV_MODE = true;
    public static boolean UI_TRACE_PRINT = true;     // UI elements printing
    /**
     * Lower numbers switch off more flags: 4 leaves all four on, and 0 turns them all off. The
     * level is parsed with Integer.valueOf, so non-numeric text throws NumberFormatException. A
     * number outside 0 to 4 leaves the flags as they were and only returns the message.
     */
    static String set_trace_level(String loglevel) {
        String mode;
        Log.w("LogCat", "set_trace_level to:"+loglevel);
        switch(Integer.valueOf(loglevel)) {
            case 4: // All logging on
                VERB     = true;
                DEBUG = true;
                INFO  = true;
                WARN = true;
                mode    =  "4 - All tracing levels are on";
                break;
            case 3: // VERB off
                VERB     = false;
                DEBUG = true;
                INFO  = true;
                WARN = true;
                mode    =  "3 - Log INFO and up";
                break;
            case 2: // VERB and INFO off
                VERB     = false;
                DEBUG = true;
                INFO  = false;
                WARN = true;
                mode    =  "2 - Log DEBUG and up";
                break;
            case 1: // only WARN on
                VERB     = false;
                DEBUG = false;
                INFO  = false;
                WARN = true;
                mode    =  "1 - Log WARNING and up";
                break;
            case 0:
                VERB  = false;
                DEBUG = false;
                INFO = false;
                WARN = false;
                mode    =  "0 - Tracing is off (only log ERROR)";
                break;
            default:
                mode = String.format("Invalid setting %s - tracing is turned off",loglevel);
                break;
        }
        return(mode);
    }
}
