/*
 * Wraps an InterstitialView that shows either an interstitial or a rewarded video ad. The
 * constructor creates the view and turns auto-reload off but fetches nothing. Callers attach
 * listeners, call load, wait for isReady, then show, and finally destroy. Listeners and state are
 * forwarded to the inherited view field.
 */
package com.dorlebex.sdk.api;

import android.app.Activity;

import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialBase;
import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialView;

public class DorlebexAdFormat extends InterstitialBase {

    public static final String TAG = "DorlebexAdFormat";

    public enum AdType {

        INTERSTITIAL(0),
        REWARDED_VIDEO(1);

        AdType(int value) {
        }
    }


    /**
     * initAd must run before loadAd, because loadAd dereferences the view that initAd creates.
     */
    public DorlebexAdFormat(Activity activity, AdType adType) {
        initAd(activity, adType);
        loadAd();


    }

    protected void initAd(Activity activity, AdType adType) {
        view = new InterstitialView(activity);
        view.setAdType(adType);

    }

    public void setAdListener(AdListener adListener) {
        view.getEvents().setAdListener(adListener);
    }

    public void setRewardListener(RewardListener rewardListener) {
        view.getEvents().setRewardListener(rewardListener);
    }

    /**
     * @return whether the AD is ready to show()
     */
    public boolean isReady() {
        return view != null? view.isReady() : false;
    }

    /**
     * @return whether the AD is being shown and not yet closed
     */
    public boolean isShowing() {
        return view != null && view.isShowing();
    }

    public synchronized void show() {
        // Auto-reload is switched off again before each show, and the view is shown with its own
        // stored ad type.
        view.setAutoReload(false);
        if (view != null) {
            view.show(view.getAdType());
        }
    }

    /**
     * Loads the ad page; the AdListener hears the result.
     */
    public void load() {
        if (view != null) {
            view.load();
        }
    }

    protected void loadAd() {
        view.setAutoReload(false);
    }

    public synchronized void destroy() {

        if (view != null) {
            view.destroy();
        }
    }
}
