// Stand-in for the InMobi SDK's GIF view: shows and runs an animated drawable.
package com.inmobi.media;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

class GifImageView extends View {
    GifImageView(Context context) {
        super(context);
    }

    void setGifImpl(Drawable gif) {
        setBackground(gif);
        if (gif instanceof Animatable) ((Animatable) gif).start();
    }
}
