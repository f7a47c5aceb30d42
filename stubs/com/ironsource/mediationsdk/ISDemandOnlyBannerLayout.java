// Stand-in for the IronSource SDK's demand-only banner: a plain view with the network's name.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener;

public class ISDemandOnlyBannerLayout extends TextView {
    private final Activity activity;
    private ISDemandOnlyBannerListener listener;
    String instanceId;

    ISDemandOnlyBannerLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        // In this stub the banner is a text view showing only a label, not an ad creative loaded
        // from the network.
        setText("IronSource");
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (listener != null) listener.onBannerAdClicked(instanceId);
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    ISDemandOnlyBannerListener getListener() {
        return listener;
    }
}
