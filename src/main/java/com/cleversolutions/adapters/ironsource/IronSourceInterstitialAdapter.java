/*
 * Loads and shows IronSource interstitials through the static IronSource API, with this agent
 * registered as the LevelPlay listener. showAd reports failure when no interstitial is ready, for
 * example before a load has completed.
 */
package com.cleversolutions.adapters.ironsource;

import android.app.Activity;
import android.content.Context;

import com.ironsource.environment.ContextProvider;
import com.ironsource.mediationsdk.IronSource;

public final class IronSourceInterstitialAdapter extends IronSourceFullscreenAgent {

    @Override
    protected void requestAd() {
        // Drops ad info from an earlier load before the new request.
        setAdInfo(null);
        IronSource.setLevelPlayInterstitialListener(this);
        IronSource.loadInterstitial();
    }

    @Override
    protected void showAd() {
        if (!IronSource.isInterstitialReady()) {
            showFailed("Ad not ready");
            return;
        }
        Context context = getContext();
        // Only an Activity context is passed to IronSource's context provider before showing.
        if (context instanceof Activity) {
            ContextProvider.getInstance().updateActivity((Activity) context);
        }
        IronSource.showInterstitial();
    }

}
