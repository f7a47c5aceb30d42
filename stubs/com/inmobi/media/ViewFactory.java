// Stand-in for the InMobi SDK's view factory: builds the view of an ad's asset through the two
// binders of this package, ImageViewFactory and GifImageViewFactory.
package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class ViewFactory {
    private final BaseFactory imageFactory = new ImageViewFactory(this);
    private final BaseFactory gifFactory = new GifImageViewFactory(this);

    /** Animated content gets a GIF view, other content an image view. */
    public View buildView(Context context, AdContent content, ViewConfig config) {
        BaseFactory factory = content.isAnimated() ? gifFactory : imageFactory;
        View view = factory.createView(context);
        factory.bindView(view, content, config);
        return view;
    }

    /** Clears an asset view through the binder that takes it; false for any other view. */
    public boolean releaseView(View view) {
        return gifFactory.resetView(view) || imageFactory.resetView(view);
    }

    static void access$4500(ImageView view, AdContent content) {
        view.setImageDrawable(content.getDrawable());
    }

    static void access$4600(GifImageView view, AdContent content) {
        view.setGifImpl(content.getDrawable());
    }

    abstract class BaseFactory {
        protected abstract View createView(Context context);

        protected void bindView(View view, AdContent content, ViewConfig config) {
            view.setLayoutParams(config.getLayoutParams());
            view.setContentDescription(content.getDescription());
        }

        public boolean resetView(View view) {
            view.setContentDescription(null);
            return true;
        }
    }
}
