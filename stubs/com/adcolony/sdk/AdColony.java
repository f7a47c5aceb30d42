// Stand-in for the AdColony SDK's entry point: only what the project calls, plus the start the adapter makes.
package com.adcolony.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class AdColony {
    private static final long LOAD_DELAY_MS = 100;

    private static Application application;
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static AdColonyRewardListener rewardListener;

    /** Starts the SDK from an activity or the app; it then follows the resumed activity to show its ads over. */
    public static void configure(Context context) {
        if (context instanceof Activity) activity = new WeakReference<>((Activity) context);
        Application app = (Application) context.getApplicationContext();
        if (app == application) return;
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) { activity = new WeakReference<>(a); }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Empty until the SDK is configured. */
    public static String getSDKVersion() {
        // A fixed version string here; AdColony reports the version of its own SDK.
        return application == null ? "" : "4.8.0";
    }

    /** A non-empty zone fills after a short delay; an empty one is not filled. */
    public static boolean requestAdView(String zone, AdColonyAdViewListener listener, AdColonyAdSize size,
                                        AdColonyAdOptions options) {
        // Fills any non-empty zone after 100 ms with no network request, unlike AdColony, which
        // asks its servers.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (zone.isEmpty()) listener.onRequestNotFilled(new AdColonyZone(zone, AdColonyZone.BANNER));
            else listener.onRequestFilled(new AdColonyAdView(application, zone, listener));
        }, LOAD_DELAY_MS);
        return true;
    }

    public static boolean requestInterstitial(String zone, AdColonyInterstitialListener listener,
                                              AdColonyAdOptions options) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (zone.isEmpty()) listener.onRequestNotFilled(new AdColonyZone(zone, AdColonyZone.INTERSTITIAL));
            else listener.onRequestFilled(new AdColonyInterstitial(zone, listener));
        }, LOAD_DELAY_MS);
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    /** Every non-empty zone is a rewarded interstitial zone here. */
    public static AdColonyZone getZone(String zone) {
        return zone.isEmpty() ? null : new AdColonyZone(zone, AdColonyZone.INTERSTITIAL);
    }

    static Activity getActivity() {
        return activity.get();
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }
}
