package com.gprinter.utils;

import android.os.Handler;
import android.os.Looper;

public class UIThreadManager {

    /**
     * Runs the task on the main thread: at once when called there, else posted to its Looper.
     */
    public static void onUIThread(Runnable runnable) {
        // Running inline on the main thread keeps the order of the caller's steps; a posted task
        // waits for the Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
