package com.gprinter.utils;

import android.graphics.Bitmap;

public class GpUtils {

    /**
     * The bitmap scaled to exactly w by h dots.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        // The aspect ratio isn't kept; filtering blends the edges into greys.
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
