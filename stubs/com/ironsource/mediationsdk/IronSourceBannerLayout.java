// Stand-in for the IronSource SDK's mediated banner: a plain view with the network's name.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

public class IronSourceBannerLayout extends TextView {
    private LevelPlayBannerListener listener;
    private boolean destroyed;
    AdInfo adInfo;

    IronSourceBannerLayout(Activity activity) {
        super(activity);
        // In this stub the banner is a text view with a fixed label, not an ad creative loaded
        // from the network.
        setText("IronSource");
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (listener != null && adInfo != null) listener.onAdClicked(adInfo);
        });
    }

    public void setLevelPlayBannerListener(LevelPlayBannerListener listener) {
        this.listener = listener;
    }

    LevelPlayBannerListener getListener() {
        return listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void destroy() {
        destroyed = true;
        listener = null;
    }
}
