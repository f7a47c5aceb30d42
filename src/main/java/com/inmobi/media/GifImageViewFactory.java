package com.inmobi.media;

import android.content.Context;
import android.view.View;

/**
 * A binder that creates a {@link GifImageView view}.
 */
final class GifImageViewFactory extends ViewFactory.BaseFactory {

    // BaseFactory is an inner class, so it needs its enclosing ViewFactory
    GifImageViewFactory(ViewFactory viewFactory) {
        viewFactory.super();
    }

    @Override
    protected final View createView(Context context) {
        return new GifImageView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(View view, AdContent content,
                                  ViewConfig config) {
        super.bindView(view, content, config);

        // The cast throws unless the view is a GifImageView, as createView makes.
        ViewFactory.access$4600((GifImageView) view,
                content);
    }

    @Override
    public final boolean resetView(View view) {
        // Other view types are refused with false and left untouched; only GifImageViews reach the
        // base reset.
        if (!(view instanceof GifImageView)) {
            return false;
        }

        ((GifImageView) view).setGifImpl(null);
        return super.resetView(view);
    }

}
