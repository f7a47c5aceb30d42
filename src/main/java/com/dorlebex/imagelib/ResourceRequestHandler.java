/*
 * Decodes bitmaps from app resources for requests with a non-zero resource id or an
 * android.resource URI. load resolves the Resources and id, applies the shared two-pass sizing
 * when a target size is set, and labels the result as loaded from disk.
 */
package com.dorlebex.imagelib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

class ResourceRequestHandler extends RequestHandler {
    private final Context context;

    ResourceRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandle(Request data) {
        // A set resource id wins; the URI scheme is checked only when the id is 0.
        if (data.resourceId != 0) {
            return true;
        }
        return "android.resource".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws FileNotFoundException {
        Resources res = Utils.getResources(context, request);
        int id = Utils.getResourceId(res, request);
        return new Result(decodeResource(res, id, request), ImageLoader.LoadedFrom.DISK);
    }

    private static Bitmap decodeResource(Resources resources, int id, Request data) {
        final BitmapFactory.Options options = createBitmapOptions(data);
        // The first call only fills outWidth and outHeight. The sample-size step then clears the
        // bounds flag, so the second call, reusing the same options, returns the scaled bitmap.
        if (requiresBounds(options)) {
            BitmapFactory.decodeResource(resources, id, options);
            calculateSampleSizeFromOptions(data.targetWidth, data.targetHeight, options, data);
        }
        return BitmapFactory.decodeResource(resources, id, options);
    }


}
