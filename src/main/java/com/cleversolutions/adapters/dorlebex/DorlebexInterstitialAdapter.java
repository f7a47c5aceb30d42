package com.cleversolutions.adapters.dorlebex;

import android.app.Activity;

import com.dorlebex.sdk.api.DorlebexAdFormat;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewManager;

import org.greenrobot.eventbus.EventBus;

class DorlebexInterstitialAdapter extends DorlebexAdFormat {

    public DorlebexInterstitialAdapter(Activity activity, AdType adType) {
        super(activity, adType);
    }

    /**
     * False when the wrapped object is null, so callers need no null check.
     */
    public boolean isAdReady() {
        return view != null && view.isReady();
    }

    public void setActivity(Activity activity) {
        // A null activity leaves the stored one unchanged.
        if (activity != null)
            view.setActivity(activity);
    }

    // Detaches the shared page view of this type, clears both listeners and unregisters from the
    // event bus, then destroys the view as DorlebexAdFormat does
    public synchronized void destroy() {
        // Safe to call repeatedly; does nothing when the wrapped object is null.
        if (view == null) {
            return;
        }
        HtmlViewManager.takeViewForType(null, view.getAdType());
        setAdListener(null);
        setRewardListener(null);
        EventBus.getDefault().unregister(view.getEvents());
        super.destroy();
    }
}
