package com.weldelix.tumbdown.Util;

import android.util.Log;

/**
 * Log helpers; a null message is logged as "null".
 */
public class Debug {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
