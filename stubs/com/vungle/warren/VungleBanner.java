// Stand-in for the Vungle SDK's banner view: a plain view with the network's name.
package com.vungle.warren;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class VungleBanner extends TextView {
    private final String placementId;
    private PlayAdCallback callback;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
        setText("Vungle");
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (this.callback != null) this.callback.onAdClick(placementId);
        });
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** Starts the impression. */
    public void renderAd() {
        if (callback == null) return;
        callback.creativeId(placementId);
        callback.onAdStart(placementId);
        callback.onAdViewed(placementId);
    }

    public void destroyAd() {
        callback = null;
    }

    /** The stand-in has no lifecycle management to disable. */
    public void disableLifeCycleManagement(boolean disable) {
    }
}
