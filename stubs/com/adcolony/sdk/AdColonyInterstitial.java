// Stand-in for the AdColony SDK's loaded fullscreen ad: a full-screen dialog with the network's name.
package com.adcolony.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdColonyInterstitial {
    private final String zoneId;
    private AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    /**
     * Never expires here, unlike AdColony ads, which expire after a time.
     */
    public boolean isExpired() {
        return false;
    }

    /**
     * Shows once over the resumed activity: a tap on the body is a click; Close reports the reward
     * to the reward listener, if one is set, and closes. False when it cannot show.
     */
    public boolean show() {
        Activity activity = AdColony.getActivity();
        if (shown || listener == null || activity == null) return false;
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            AdColonyRewardListener rewardListener = AdColony.getRewardListener();
            if (rewardListener != null) rewardListener.onReward(new AdColonyReward());
            if (listener != null) listener.onClosed(this);
        });
        TextView body = new TextView(activity);
        body.setText("AdColony");
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(v -> {
            if (listener != null) listener.onClicked(this);
        });
        layout.addView(close);
        layout.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        listener.onOpened(this);
        return true;
    }

    public boolean destroy() {
        listener = null;
        return true;
    }
}
