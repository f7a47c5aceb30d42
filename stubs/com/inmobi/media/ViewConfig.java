// Stand-in for the InMobi SDK's layout of one asset view.
package com.inmobi.media;

import android.view.ViewGroup;

public final class ViewConfig {
    private final ViewGroup.LayoutParams layoutParams;

    public ViewConfig(ViewGroup.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    ViewGroup.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
