// Stand-in for the AdColony SDK's banner view: a plain view with the network's name.
package com.adcolony.sdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdColonyAdView extends TextView {
    private final String zoneId;

    AdColonyAdView(Context context, String zoneId, AdColonyAdViewListener listener) {
        super(context);
        this.zoneId = zoneId;
        setText("AdColony");
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> listener.onClicked(this));
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean destroy() {
        setOnClickListener(null);
        return true;
    }
}
