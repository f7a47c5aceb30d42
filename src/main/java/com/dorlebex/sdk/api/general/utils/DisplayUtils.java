/*
 * Reads screen facts from a context's resources: pixel size, density, physical diagonal, size
 * bucket, orientation and a tablet test; only the dp conversion uses the system resources instead.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen metrics in pixels, read from the context's display metrics.
 */
public class DisplayUtils {

    public static Point getWindowSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The width when isWidth is true, otherwise the height. */
    public static int getScreenSize(Context context, boolean isWidth) {
        Point size = getWindowSize(context);
        return isWidth ? size.x : size.y;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context, false);
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static double getScreenSizeInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels over dots per inch give inches on each axis and the hypotenuse is the diagonal:
        // 1080 by 1920 pixels at 480 dpi gives 2.25 and 4 inches, about 4.59 inches.
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    /** "small", "normal", "large" or "xlarge". */
    public static String getScreenCategory(Context context) {
        // The mask keeps only the size bits of screenLayout; an undefined size also falls to
        // default and is reported as normal.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "normal";
        }
    }

    /** Uses the system density, so no context is needed. */
    public static float convertDpToPx(float dp) {
        // With a density of 1.5, 16 dp gives 24 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** 1 is portrait, 2 is landscape (Configuration.ORIENTATION_*). */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isTablet(Context context) {
        // Because the smallest width ignores rotation, a device stays a tablet or a phone in
        // either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
