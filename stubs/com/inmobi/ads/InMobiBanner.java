// Stand-in for the InMobi SDK's banner: a plain view with the network's name over the ad's image
// and animated assets, whose views are built through the SDK's ViewFactory.
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.media.AdContent;
import com.inmobi.media.ViewConfig;
import com.inmobi.media.ViewFactory;

import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF }

    private final AdRequest request;
    private final ViewFactory viewFactory = new ViewFactory();
    private BannerAdEventListener listener;
    private boolean loaded;

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
        request = new AdRequest(placementId, this::onResult);
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onAdClicked(this, new HashMap<>());
        });
    }

    /** The stand-in never refreshes on its own. */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    /** The stand-in never animates a change of ad. */
    public void setAnimationType(AnimationType type) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Extras have no effect on the stand-in. */
    public void setExtras(Map<String, String> extras) {
    }

    public PreloadManager getPreloadManager() {
        return request;
    }

    public void load(Context context) {
        request.load();
    }

    public void destroy() {
        clearAd();
        listener = null;
    }

    private void onResult(boolean rendered, AdMetaInfo info, InMobiAdRequestStatus status) {
        if (listener == null) return;
        if (!rendered) {
            if (info != null) listener.onAdFetchSuccessful(this, info);
            else listener.onAdFetchFailed(this, status);
        } else if (info == null) {
            listener.onAdLoadFailed(this, status);
        } else {
            render();
            listener.onAdLoadSucceeded(this, info);
        }
    }

    /**
     * Draws fixed placeholder views, unlike the SDK, which renders the fetched creative.
     */
    private void render() {
        clearAd();
        ViewConfig fill = new ViewConfig(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        AnimationDrawable creative = new AnimationDrawable();
        creative.addFrame(new ColorDrawable(Color.LTGRAY), 500);
        creative.addFrame(new ColorDrawable(Color.WHITE), 500);
        addView(viewFactory.buildView(getContext(), new AdContent("Creative", creative, true), fill));
        int logoSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        ViewConfig logo = new ViewConfig(new LayoutParams(logoSize, logoSize, Gravity.CENTER_VERTICAL));
        addView(viewFactory.buildView(getContext(), new AdContent("Logo", new ColorDrawable(Color.DKGRAY), false), logo));
        TextView name = new TextView(getContext());
        name.setText("InMobi");
        name.setGravity(Gravity.CENTER);
        addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loaded = true;
    }

    private void clearAd() {
        loaded = false;
        for (int i = 0; i < getChildCount(); i++) {
            viewFactory.releaseView(getChildAt(i));
        }
        removeAllViews();
    }
}
