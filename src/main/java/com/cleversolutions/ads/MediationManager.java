package com.cleversolutions.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.basement.CASEvent;

import java.util.List;

import kotlin.Pair;

/**
 * Mediation manager of one app id: loads and shows ads of the enabled types.
 */
public interface MediationManager {
    /**
     * For the manager built in MainActivity, this is the application id.
     */
    @NonNull
    String getManagerID();

    @NonNull
    AdSize getBannerSize();

    void setBannerSize(@NonNull AdSize size);

    @Nullable
    LastPageAdContent getLastPageAdContent();

    void setLastPageAdContent(@Nullable LastPageAdContent content);

    /**
     * The Unity adapter passes demo ad mode to its SDK at initialization.
     */
    boolean isDemoAdMode();

    boolean isFullscreenAdVisible();

    @NonNull
    List<MediationInfo> getMediationOrder(@NonNull AdType type);

    @NonNull
    List<AdStatusHandler> getMediationStatus(@NonNull AdType type);

    @NonNull
    String getLastActiveMediation(@NonNull AdType type);

    @NonNull
    CASEvent<AdLoadCallback> getOnAdLoadEvent();

    @NonNull
    CASEvent<AdStatusListener> getOnStatusChanged();

    boolean isEnabled(@NonNull AdType type);

    void setEnabled(@NonNull AdType type, boolean enabled);

    void enableAppReturnAds(@NonNull AdCallback callback);

    void disableAppReturnAds();

    void skipNextAppReturnAds();

    boolean isValidCallback(@NonNull AdType type, @NonNull AdCallback callback);

    void setManualPauseControl(boolean manualPause);

    void onPause();

    void onResume();

    void loadInterstitial();

    boolean isInterstitialReady();

    /**
     * With a null callback the show still runs, and no callback gets its events.
     */
    void showInterstitial(@NonNull Activity activity, @Nullable AdCallback callback);

    void loadRewardedAd();

    boolean isRewardedAdReady();

    /**
     * May show an interstitial instead when the AdsSettings fallback flag allows it.
     */
    void showRewardedAd(@NonNull Activity activity, @Nullable AdCallback callback);

    /** @deprecated Use loadRewardedAd. */
    @Deprecated
    void loadRewardedVideo();

    /** @deprecated Use isInterstitialReady or isRewardedAdReady. */
    @Deprecated
    boolean isAdReady(@NonNull AdType type);

    /** @deprecated Use showInterstitial or showRewardedAd. */
    @Deprecated
    void show(@NonNull AdType type);

    /** @deprecated Use showInterstitial or showRewardedAd. */
    @Deprecated
    void show(@NonNull AdType type, @Nullable AdCallback callback);

    /** @deprecated Hide the banner view instead. */
    @Deprecated
    void hideBanner();

    /**
     * Networks and their statuses of one controller, for the test suite; null when the type (or
     * banner size) has no controller. A status is null while its agent is not created.
     */
    @Nullable
    Pair<List<MediationInfo>, List<AdStatusHandler>> getInternalRef(
            @NonNull AdType type, boolean bidding, @Nullable AdSize size);
}
