/*
 * Reads the display metrics of the context's resources and joins width and height in pixels.
 */
package com.dradaria.infra.view;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for reports.
 */
public class ScreenUtils {

    private static final String TAG = ScreenUtils.class.getSimpleName();

    private ScreenUtils() {
    }

    /**
     * The screen size in pixels as "width x height", e.g. "1080x1920".
     */
    public static String getScreenSizeString(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Follows the current orientation, so turning the device swaps the two numbers.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
