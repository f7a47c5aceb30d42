// Stand-in for the Unity Ads SDK's entry point: only what the project calls, plus the start the adapter makes.
package com.unity3d.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError { NOT_READY, INTERNAL_ERROR, TIMEOUT }

    /**
     * This stub has only COMPLETED, so it never reports SKIPPED, a state the Unity Ads SDK also
     * has.
     */
    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final long LOAD_DELAY_MS = 100;

    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    /** Test mode has no effect on the stand-in. */
    public static void initialize(Context context, boolean testMode) {
        // Ready at once in this stub, unlike the Unity Ads SDK, which takes a game ID and
        // initializes asynchronously.
        initialized = true;
    }

    public static String getVersion() {
        return "4.6.1";
    }

    /** A non-empty placement fills after a short delay; an empty one has no fill. */
    public static void load(String placementId, IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Not initialized");
            } else if (placementId.isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
            } else {
                loaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        }, LOAD_DELAY_MS);
    }

    /** Shows a loaded placement once: a tap on the body is a click; Close completes it. */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        if (!loaded.remove(placementId)) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not ready");
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
        TextView body = new TextView(activity);
        body.setText("Unity Ads");
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(v -> listener.onUnityAdsShowClick(placementId));
        layout.addView(close);
        layout.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        listener.onUnityAdsShowStart(placementId);
    }
}
