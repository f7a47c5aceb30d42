// Stand-in for the InMobi SDK's content of one ad asset: its drawable and description.
package com.inmobi.media;

import android.graphics.drawable.Drawable;

public final class AdContent {
    private final String description;
    private final Drawable drawable;
    private final boolean animated;

    public AdContent(String description, Drawable drawable, boolean animated) {
        this.description = description;
        this.drawable = drawable;
        this.animated = animated;
    }

    String getDescription() {
        return description;
    }

    Drawable getDrawable() {
        return drawable;
    }

    boolean isAnimated() {
        return animated;
    }
}
