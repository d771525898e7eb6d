/*
 * Writes info-level log lines under the fixed tag "bingo" or under the caller's own tag; a null
 * message is logged as the text "null".
 */
package com.melnoza.bingo.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "bingo";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
