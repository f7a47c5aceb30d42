package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A binder that creates a {@link ImageView view}.
 */
final class ImageViewFactory extends ViewFactory.BaseFactory {

    // BaseFactory is an inner class, so it needs its enclosing ViewFactory
    ImageViewFactory(ViewFactory viewFactory) {
        viewFactory.super();
    }

    @Override
    protected final View createView(Context context) {
        // Built on the application context rather than the given one.
        return new ImageView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(View view, AdContent content,
                                  ViewConfig config) {
        super.bindView(view, content, config);

        ViewFactory.access$4500((ImageView) view,
                content);
    }

    @Override
    public final boolean resetView(View view) {
        // Other view types are refused with false and left untouched; only ImageViews reach the
        // base reset.
        if (!(view instanceof ImageView)) {
            return false;
        }

        ((ImageView) view).setImageDrawable(null);
        return super.resetView(view);
    }

}
