package com.welverio.syakirdaulay;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts that the grid uses to size its columns.
 */
public class DisplayUtils {

    /**
     * Returns true when the smallest screen width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Returns the display's width in its narrow orientation, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
