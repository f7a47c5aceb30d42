// Stand-in for the IronSource SDK's entry point: only what the project calls, plus the start and the
// demand-only listeners the adapter registers. Loads answer after a short delay on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ironsource.environment.ContextProvider;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IronSource {
    /**
     * Every load in this stub answers after this fixed delay without any network request, unlike
     * the IronSource SDK, which fetches its ads from its servers.
     */
    private static final long LOAD_DELAY_MS = 100;
    /** Revenue of one mediated impression in USD, a CPM of 2. */
    private static final double REVENUE = 0.002;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static String appKey;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static LevelPlayInterstitialListener levelPlayInterstitialListener;
    private static LevelPlayRewardedVideoManualListener levelPlayRewardedListener;
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewarded = new HashSet<>();
    private static final Map<String, ISDemandOnlyBannerLayout> demandOnlyBanners = new HashMap<>();
    private static AdInfo interstitialAd;
    private static AdInfo rewardedAd;

    /** Starts the SDK with the app key; an activity given here is the one ads show over. */
    public static void init(Context context, String appKey) {
        if (context instanceof Activity) {
            ContextProvider.getInstance().updateActivity((Activity) context);
        }
        IronSource.appKey = appKey;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        levelPlayInterstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        levelPlayRewardedListener = listener;
    }

    // Demand-only interstitial and rewarded video, by instance id

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        ContextProvider.getInstance().updateActivity(activity);
        handler.postDelayed(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            IronSourceError error = loadError(instanceId);
            if (listener == null) return;
            if (error != null) {
                listener.onInterstitialAdLoadFailed(instanceId, error);
            } else {
                readyInterstitials.add(instanceId);
                listener.onInterstitialAdReady(instanceId);
            }
        }, LOAD_DELAY_MS);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        IronSourceError error = !readyInterstitials.remove(instanceId) ? notReady() : present(
                () -> listener.onInterstitialAdClicked(instanceId),
                () -> listener.onInterstitialAdClosed(instanceId));
        if (error != null) {
            listener.onInterstitialAdShowFailed(instanceId, error);
        } else {
            listener.onInterstitialAdOpened(instanceId);
        }
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        ContextProvider.getInstance().updateActivity(activity);
        handler.postDelayed(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedListener;
            IronSourceError error = loadError(instanceId);
            if (listener == null) return;
            if (error != null) {
                listener.onRewardedVideoAdLoadFailed(instanceId, error);
            } else {
                readyRewarded.add(instanceId);
                listener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        }, LOAD_DELAY_MS);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewarded.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        ISDemandOnlyRewardedVideoListener listener = rewardedListener;
        IronSourceError error = !readyRewarded.remove(instanceId) ? notReady() : present(
                () -> listener.onRewardedVideoAdClicked(instanceId),
                () -> {
                    listener.onRewardedVideoAdRewarded(instanceId);
                    listener.onRewardedVideoAdClosed(instanceId);
                });
        if (error != null) {
            listener.onRewardedVideoAdShowFailed(instanceId, error);
        } else {
            listener.onRewardedVideoAdOpened(instanceId);
        }
    }

    // Mediated interstitial and rewarded video of the app key

    public static void loadInterstitial() {
        handler.postDelayed(() -> {
            LevelPlayInterstitialListener listener = levelPlayInterstitialListener;
            IronSourceError error = loadError(appKey);
            if (error != null) {
                listener.onAdLoadFailed(error);
            } else {
                interstitialAd = newAdInfo();
                listener.onAdReady(interstitialAd);
            }
        }, LOAD_DELAY_MS);
    }

    public static boolean isInterstitialReady() {
        return interstitialAd != null;
    }

    public static void showInterstitial() {
        LevelPlayInterstitialListener listener = levelPlayInterstitialListener;
        AdInfo info = interstitialAd != null ? interstitialAd : newAdInfo();
        IronSourceError error = interstitialAd == null ? notReady() : present(
                () -> listener.onAdClicked(info),
                () -> listener.onAdClosed(info));
        interstitialAd = null;
        if (error != null) {
            listener.onAdShowFailed(error, info);
        } else {
            listener.onAdOpened(info);
            listener.onAdShowSucceeded(info);
        }
    }

    public static void loadRewardedVideo() {
        handler.postDelayed(() -> {
            LevelPlayRewardedVideoManualListener listener = levelPlayRewardedListener;
            IronSourceError error = loadError(appKey);
            if (error != null) {
                listener.onAdLoadFailed(error);
            } else {
                rewardedAd = newAdInfo();
                listener.onAdReady(rewardedAd);
            }
        }, LOAD_DELAY_MS);
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedAd != null;
    }

    public static void showRewardedVideo() {
        LevelPlayRewardedVideoManualListener listener = levelPlayRewardedListener;
        AdInfo info = rewardedAd != null ? rewardedAd : newAdInfo();
        IronSourceError error = rewardedAd == null ? notReady() : present(
                () -> listener.onAdClicked(new Placement(), info),
                () -> {
                    listener.onAdRewarded(new Placement(), info);
                    listener.onAdClosed(info);
                });
        rewardedAd = null;
        if (error != null) {
            listener.onAdShowFailed(error, info);
        } else {
            listener.onAdOpened(info);
        }
    }

    // Banners

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        // The size argument is ignored in this stub, so the banner's dimensions come only from the
        // layout params the caller sets; the IronSource SDK sizes the banner by it.
        return new ISDemandOnlyBannerLayout(activity);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout banner, String instanceId) {
        banner.instanceId = instanceId;
        demandOnlyBanners.put(instanceId, banner);
        handler.postDelayed(() -> {
            ISDemandOnlyBannerListener listener = banner.getListener();
            IronSourceError error = loadError(instanceId);
            if (listener == null) return;
            if (error != null) {
                listener.onBannerAdLoadFailed(instanceId, error);
            } else {
                listener.onBannerAdLoaded(instanceId);
            }
        }, LOAD_DELAY_MS);
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout banner = demandOnlyBanners.remove(instanceId);
        if (banner != null) banner.setBannerDemandOnlyListener(null);
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        // The size argument is ignored here as well.
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        handler.postDelayed(() -> {
            LevelPlayBannerListener listener = banner.getListener();
            IronSourceError error = loadError(appKey);
            if (listener == null) return;
            if (error != null) {
                listener.onAdLoadFailed(error);
            } else {
                banner.adInfo = newAdInfo();
                listener.onAdLoaded(banner.adInfo);
            }
        }, LOAD_DELAY_MS);
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.destroy();
    }

    /** Before init: code 508; an empty instance id or app key has no fill: code 509. */
    private static IronSourceError loadError(String id) {
        // In this stub every load fills once init has run and the id is non-empty, while loads in
        // the IronSource SDK can also fail for lack of fill.
        if (appKey == null) return new IronSourceError(508, "Init has not been called");
        if (id == null || id.isEmpty()) return new IronSourceError(509, "No ads to show");
        return null;
    }

    private static IronSourceError notReady() {
        return new IronSourceError(509, "No ads to show");
    }

    private static AdInfo newAdInfo() {
        // Every ad in this stub reports the same fixed revenue and a random auction id, whereas in
        // the IronSource SDK both come from the auction that picked the ad.
        return new AdInfo(UUID.randomUUID().toString(), "ironsource", REVENUE);
    }

    /**
     * Shows a full-screen dialog with the network's name over the current activity: a tap on the
     * body is a click, Close closes it. Returns the error when there is no activity.
     */
    private static IronSourceError present(Runnable onClick, Runnable onClose) {
        Activity activity = ContextProvider.getInstance().getCurrentActiveActivity();
        if (activity == null) return new IronSourceError(0, "No activity to show the ad");
        // Unlike the IronSource SDK, no ad creative is shown, only this dialog with a label and a
        // Close button.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            onClose.run();
        });
        TextView body = new TextView(activity);
        body.setText("IronSource");
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(v -> onClick.run());
        layout.addView(close);
        layout.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        return null;
    }
}
