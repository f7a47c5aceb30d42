package com.dorlebex.imagelib;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * An image to load: a resource id or a uri, with the size to down-sample to (0 keeps the side).
 */
public final class Request {

    public final Uri uri;
    public final int resourceId;
    public final int targetWidth;
    public final int targetHeight;
    public final boolean centerInside;
    public final boolean purgeable;
    public final Bitmap.Config preferredConfig;

    /**
     * A nonzero resourceId wins over uri when Utils resolves resources and ids.
     */
    public Request(Uri uri, int resourceId, int targetWidth, int targetHeight, boolean centerInside,
                   boolean purgeable, Bitmap.Config preferredConfig) {
        this.uri = uri;
        this.resourceId = resourceId;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.centerInside = centerInside;
        this.purgeable = purgeable;
        this.preferredConfig = preferredConfig;
    }

    /**
     * True when either side is set, as in 300 x 0; only 0 x 0 means no size.
     */
    public boolean hasSize() {
        return targetWidth != 0 || targetHeight != 0;
    }
}
