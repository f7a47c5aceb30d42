// Stand-in for the Unity Ads SDK's banner view: a plain view with the network's name.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Clicks reach the listener through the view's own click handler, and destroy only clears the
 * listener, so later load results and clicks go nowhere.
 */
public class BannerView extends TextView {
    public interface IListener {
        void onBannerLoaded(BannerView view);

        void onBannerClick(BannerView view);

        void onBannerFailedToLoad(BannerView view, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView view);
    }

    private static final long LOAD_DELAY_MS = 100;

    private final String placementId;
    private IListener listener;

    /**
     * The size is ignored in this stub, whereas Unity Ads sizes the banner by it.
     */
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        setText("Unity Ads");
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (this.listener != null) this.listener.onBannerClick(this);
        });
    }

    public IListener getListener() {
        return listener;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /** A non-empty placement fills after a short delay; an empty one has no fill. */
    public void load() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener == null) return;
            if (placementId.isEmpty())
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("No fill", BannerErrorCode.NO_FILL));
            else listener.onBannerLoaded(this);
        }, LOAD_DELAY_MS);
    }

    public void destroy() {
        listener = null;
    }
}
