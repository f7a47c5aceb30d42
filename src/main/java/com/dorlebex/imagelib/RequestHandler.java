/*
 * Loads a Request into either a decoded Bitmap or a raw InputStream, and gives subclasses shared
 * decode helpers. Decoders call createBitmapOptions. When requiresBounds is true, they decode once
 * to read the dimensions, pass them through calculateSampleSizeFromOptions, and decode again with
 * the resulting inSampleSize. The base retry methods allow no retries.
 */
package com.dorlebex.imagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public abstract class RequestHandler {

    public abstract boolean canHandle(Request data);

    public abstract Result load(Request request, int networkPolicy) throws IOException;

    /**
     * Returns null when the request sets no target size, no preferred config and no purgeable
     * flag, so callers decode with platform defaults. Otherwise inJustDecodeBounds is on exactly
     * when a target size exists, which marks the first decode as a bounds-only pass.
     */
    static BitmapFactory.Options createBitmapOptions(Request data) {
        final boolean justBounds = data.hasSize();
        final boolean hasConfig = data.preferredConfig != null;
        BitmapFactory.Options options = null;
        if (justBounds || hasConfig || data.purgeable) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = justBounds;
            // Purgeable and input-shareable are applied only below Lollipop; from Lollipop on the
            // platform ignores them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //noinspection deprecation
                options.inInputShareable = data.purgeable;
                options.inPurgeable = data.purgeable;
            }
            if (hasConfig) {
                options.inPreferredConfig = data.preferredConfig;
            }
        }
        return options;
    }

    static boolean requiresBounds(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    static void calculateSampleSizeFromOptions(int reqWidth, int reqHeight, BitmapFactory.Options options,
                                               Request request) {
        calculateSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options, request);
    }

    /**
     * Computes floor(actual / requested) on each axis and keeps 1 when the image already fits both
     * targets. A zero target on one axis means only the other axis counts. With both set,
     * centerInside takes the larger ratio so the whole image fits; otherwise the smaller ratio
     * keeps both sides at or above target. Example: 4000x3000 into 1000x1000 gives widthRatio 4
     * and heightRatio 3, so 4 for centerInside and 3 otherwise.
     */
    static void calculateSampleSize(int reqWidth, int reqHeight, int width, int height,
                                    BitmapFactory.Options options, Request request) {
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            if (reqHeight == 0) {
                sampleSize = (int) Math.floor((float) width / (float) reqWidth);
            } else if (reqWidth == 0) {
                sampleSize = (int) Math.floor((float) height / (float) reqHeight);
            } else {
                final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
                final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);

                sampleSize = request.centerInside ? Math.max(heightRatio, widthRatio)
                        : Math.min(heightRatio, widthRatio);
            }
        }
        options.inSampleSize = sampleSize;
        // Clearing the bounds flag is what lets the caller's next decode with these same options
        // return pixels instead of only dimensions.
        options.inJustDecodeBounds = false;
    }

    /**
     * Subclasses override these three to opt into retries.
     */
    int getRetryCount() {
        return 0;
    }

    boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        return false;
    }

    boolean supportsRetry() {
        return false;
    }

    public static final class Result {

        private final ImageLoader.LoadedFrom loadedFrom;
        private final Bitmap bitmap;
        private final InputStream stream;
        private final int exifRotation;

        public Result(Bitmap bitmap, ImageLoader.LoadedFrom loadedFrom) {
            this(Utils.checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
        }

        public Result(InputStream stream, ImageLoader.LoadedFrom loadedFrom) {
            this(null, Utils.checkNotNull(stream, "stream == null"), loadedFrom, 0);
        }

        Result(Bitmap bitmap, InputStream stream, ImageLoader.LoadedFrom loadedFrom, int exifRotation) {
            // The XOR is false when both or neither are given, so every Result holds exactly one
            // of a bitmap or a stream.
            if (((bitmap != null) ^ (stream != null)) == false) {
                throw new AssertionError();
            }
            this.bitmap = bitmap;
            this.stream = stream;
            this.loadedFrom = Utils.checkNotNull(loadedFrom, "loadedFrom == null");
            this.exifRotation = exifRotation;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public InputStream getStream() {
            return stream;
        }

        public ImageLoader.LoadedFrom getLoadedFrom() {
            return loadedFrom;
        }

        int getExifRotation() {
            return exifRotation;
        }

    }
}
