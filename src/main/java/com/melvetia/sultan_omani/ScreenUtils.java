/*
 * Two stateless helpers that read the context's resources: one reports landscape and the other the
 * shorter screen side, which together let a grid keep portrait-sized columns. Example: a screen
 * 1080 pixels wide when upright, with span 3, aims for 360-pixel columns; in landscape a
 * 1920-pixel width gives 1920 / 360 = 5.33, so 5 columns of 384 come closer to 360 than 6 columns
 * of 320.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures for ColumnGridLayoutManager. A requested span count is meant for the screen held
 * upright, so its columns are the portrait width divided by the span; in landscape the grid is
 * wider and its columns are adjusted to come closest to that width.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Columns are adjusted in landscape only; in portrait the grid spans the screen width, so the
     * requested span already gives the intended column width.
     */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen width in pixels when held upright, which is its shorter side. For example, a
     * 1080 x 1920 screen gives 1080 in either orientation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
