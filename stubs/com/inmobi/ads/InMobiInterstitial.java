// Stand-in for the InMobi SDK's interstitial: a full-screen dialog with the network's name. Every
// placement of the stand-in is rewarded: the reward is unlocked on close.
package com.inmobi.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final Activity activity;
    private final InterstitialAdEventListener listener;
    private final AdRequest request;
    private AdMetaInfo loaded;

    public InMobiInterstitial(Activity activity, long placementId, InterstitialAdEventListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.request = new AdRequest(placementId, this::onResult);
    }

    /** Extras have no effect on the stand-in. */
    public void setExtras(Map<String, String> extras) {
    }

    public PreloadManager getPreloadManager() {
        return request;
    }

    public void load() {
        request.load();
    }

    public boolean isReady() {
        return loaded != null;
    }

    /** Shows the loaded ad once: a tap on the body is a click; Close unlocks the reward and closes. */
    public void show() {
        AdMetaInfo info = loaded;
        loaded = null;
        if (info == null) {
            listener.onAdDisplayFailed(this);
            return;
        }
        // Rewards are always an empty map in this stub, unlike the SDK, which passes the
        // placement's rewards.
        Map<Object, Object> params = new HashMap<>();
        // A plain dialog replaces the SDK's own full-screen ad screen.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onRewardsUnlocked(this, params);
            listener.onAdDismissed(this);
        });
        TextView body = new TextView(activity);
        body.setText("InMobi");
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(v -> listener.onAdClicked(this, params));
        layout.addView(close);
        layout.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        listener.onAdDisplayed(this, info);
    }

    private void onResult(boolean rendered, AdMetaInfo info, InMobiAdRequestStatus status) {
        if (rendered) {
            loaded = info;
            if (info != null) listener.onAdLoadSucceeded(this, info);
            else listener.onAdLoadFailed(this, status);
        } else if (info != null) {
            listener.onAdFetchSuccessful(this, info);
        } else {
            listener.onAdFetchFailed(this, status);
        }
    }
}
