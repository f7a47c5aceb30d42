package com.dorlebex.imagelib;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Loads images through the request handlers; android.resource images are decoded by
 * ResourceRequestHandler.
 */
public class ImageLoader {

    public enum LoadedFrom {
        DISK
    }

    private final RequestHandler[] handlers;

    public ImageLoader(Context context) {
        handlers = new RequestHandler[]{new ResourceRequestHandler(context)};
    }

    /** Throws IOException when no handler takes the request or the image cannot be read. */
    public Bitmap load(Request request) throws IOException {
        for (RequestHandler handler : handlers) {
            if (handler.canHandle(request)) {
                return handler.load(request, 0).getBitmap();
            }
        }
        throw new IOException("Unrecognized type of request: " + request.uri);
    }
}
