/*
 * Loads and shows IronSource rewarded videos through the static IronSource API, registering this
 * agent as the manual LevelPlay listener. showAd reports failure when no video is available, for
 * example before a load has completed.
 */
package com.cleversolutions.adapters.ironsource;

import android.app.Activity;
import android.content.Context;

import com.ironsource.environment.ContextProvider;
import com.ironsource.mediationsdk.IronSource;

public final class IronSourceRewardedAdapter extends IronSourceFullscreenAgent {

    @Override
    protected void requestAd() {
        // Drops ad info from an earlier load before the new request.
        setAdInfo(null);
        IronSource.setLevelPlayRewardedVideoManualListener(this);
        IronSource.loadRewardedVideo();
    }

    @Override
    protected void showAd() {
        if (!IronSource.isRewardedVideoAvailable()) {
            showFailed("Ad not ready");
            return;
        }
        Context context = getContext();
        // Only an Activity context is passed to IronSource's context provider before showing.
        if (context instanceof Activity) {
            ContextProvider.getInstance().updateActivity((Activity) context);
        }
        IronSource.showRewardedVideo();
    }

}
