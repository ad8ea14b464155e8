/*
 * Thin logging wrappers gated by three public static flags, all true by default and changeable at
 * runtime by any caller. debug controls standard output and the info, debug and verbose Android
 * logs; errFlag controls error logs and warningFlag controls warnings.
 */
package com.bit.rfid;

import android.util.Log;

/**
 * class LogUtil
 * 
 * Using for logging
 *
 */
public class LogUtil {
    public static boolean debug = true;
    public static boolean errFlag = true;
    public static boolean warningFlag = true;
    
    /**
     * println and print write to System.out, not to the Android log.
     */
    public static void println(String log) {
        if(debug)
            System.out.println(log);
    }
    public static void print(String log) {
        if(debug)
            System.out.print(log);
    }
    public static void i(String tag, String msg) {
        if(debug)
            Log.i(tag, msg);
    }
    public static void d(String tag, String msg) {
        if(debug)
            Log.d(tag, msg);
    }
    public static void e(String tag, String msg) {
        if(errFlag)
            Log.e(tag, msg);
    }
    public static void w(String tag, String msg) {
        if(warningFlag)
            Log.w(tag, msg);
    }
    public static void v(String tag, String msg) {
        if(debug)
            Log.v(tag, msg);
    }
}
