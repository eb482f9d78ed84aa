/*
 * Writes info-level messages to Android's log, under the crashcatch tag unless another tag is
 * given.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.utils;

import android.util.Log;

public class CrashLog {

    public static final String TAG = "crashcatch";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
