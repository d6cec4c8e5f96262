/*
 * Reads pixel sizes from the display metrics: the width of the window's display and the density
 * that turns dp into pixels.
 */
package com.lordavia.gifmaker.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures in pixels.
 */
public class DisplayUtils {

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // widthPixels follows the current orientation, so the result changes when the screen
        // rotates.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Converts density-independent pixels to whole pixels, rounded. For example, 4dp is 12px at
     * density 3.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
