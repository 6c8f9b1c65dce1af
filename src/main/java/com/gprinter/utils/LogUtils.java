/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.gprinter.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "GPrinter";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
