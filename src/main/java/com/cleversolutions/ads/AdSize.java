/*
 * An immutable banner size in dp with an adaptive flag. The constants are fixed sizes, and the two
 * factories derive sizes from the screen's display metrics. screenDp converts pixels to dp, and
 * widthPixels and heightPixels convert back; both round to the nearest int.
 */
package com.cleversolutions.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

/**
 * Banner size in dp. Equal sizes are equal map keys.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, false);
    public static final AdSize LEADERBOARD = new AdSize(728, 90, false);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, false);

    private final int width;
    private final int height;
    private final boolean adaptive;

    private AdSize(int width, int height, boolean adaptive) {
        this.width = width;
        this.height = height;
        this.adaptive = adaptive;
    }

    /**
     * Full screen width with the 320x50 aspect, kept between 50 and 90 dp high.
     */
    @NonNull
    public static AdSize getAdaptiveBannerInScreen(@NonNull Context context) {
        int width = screenDp(context, true);
        // The width is scaled by 50/320, then clamped. For example, a 411 dp wide screen gives
        // 64.2, which rounds to 64. An 800 dp wide screen gives 125, which is clamped to 90.
        int height = Math.max(50, Math.min(90, Math.round(width * 50f / 320f)));
        return new AdSize(width, height, true);
    }

    /**
     * Full screen width; 32 dp high on screens up to 400 dp high, 50 up to 720, else 90.
     */
    @NonNull
    public static AdSize getSmartBanner(@NonNull Context context) {
        int screenHeight = screenDp(context, false);
        // A 360 dp high screen gives 32, a 640 dp one gives 50 and a 900 dp one gives 90. The
        // result is not flagged adaptive.
        int height = screenHeight <= 400 ? 32 : screenHeight <= 720 ? 50 : 90;
        return new AdSize(screenDp(context, true), height, false);
    }

    private static int screenDp(Context context, boolean width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px at density 2.625 is 411.4 dp, which rounds to 411.
        return Math.round((width ? metrics.widthPixels : metrics.heightPixels) / metrics.density);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public int widthPixels(@NonNull Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int heightPixels(@NonNull Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AdSize)) return false;
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height && adaptive == size.adaptive;
    }

    @Override
    public int hashCode() {
        // The adaptive flag takes the low bit, so fixed and adaptive sizes never collide. Fixed
        // 320x50 hashes to (9920+50)*2 = 19940, and adaptive 320x50 to 19941.
        return (width * 31 + height) * 2 + (adaptive ? 1 : 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "(" + width + "x" + height + (adaptive ? " adaptive)" : ")");
    }
}
