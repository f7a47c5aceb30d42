package com.cleversolutions.adapters.dorlebex;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

class DorlebexInterstitialAdapter extends com.dorlebex.sdk.api.a {

    public DorlebexInterstitialAdapter(Activity activity, com.dorlebex.sdk.api.a.a_2 adType) {
        super(activity, adType);
    }

    /**
     * False when the wrapped object is null, so callers need no null check.
     */
    public boolean isAdReady() {
        return a != null && a.l;
    }

    public void setActivity(Activity activity) {
        // A null activity leaves the stored one unchanged.
        if (activity != null)
            a.e_3 = activity;
    }

    // Releases the view, clears both listeners and unregisters from the event bus
    public void destroy() {
        // Safe to call repeatedly; does nothing when the wrapped object is null.
        if (a == null) {
            return;
        }
        com.dorlebex.sdk.api.ui_views.html_view.b.a(null, a.c());
        a((com.dorlebex.sdk.api.ui_views.interstitial.a.a_2) null);
        a((com.dorlebex.sdk.api.ui_views.interstitial.a.b) null);
        EventBus.getDefault().unregister(a.e());
    }
}
