package com.cleversolutions.ads;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * Global settings of the mediation, read and written through CAS.settings.
 */
public interface AdsSettings {
    /**
     * These flags are global, shared by every manager.
     */
    boolean getDebugMode();

    void setDebugMode(boolean enabled);

    boolean getMutedAdSounds();

    void setMutedAdSounds(boolean muted);

    /** Seconds between banner refreshes. */
    int getBannerRefreshInterval();

    void setBannerRefreshInterval(int seconds);

    /** Minimum seconds between interstitial impressions; 0 for no limit. */
    int getInterstitialInterval();

    void setInterstitialInterval(int seconds);

    /** Loading mode 0..5; 5 is manual loading. */
    int getLoadingMode();

    /**
     * Takes the same 0..5 range as getLoadingMode.
     */
    void setLoadingMode(int mode);

    /** Lets a rewarded show fall back to an interstitial when no rewarded ad is ready. */
    boolean getAllowInterstitialAdsWhenVideoCostAreLower();

    void setAllowInterstitialAdsWhenVideoCostAreLower(boolean allow);

    @NonNull
    String getPluginPlatformName();

    @NonNull
    String getPluginPlatformVersion();

    /** Devices whose id is listed here get test ads. */
    @NonNull
    Set<String> getTestDeviceIDs();

    void setTestDeviceIDs(@NonNull Set<String> ids);

    /** 0 undefined, 1 children, 2 not children. */
    int getTaggedAudience();

    /**
     * Takes the codes of getTaggedAudience.
     */
    void setTaggedAudience(int audience);

    /** 0 undefined, 1 accepted, 2 denied. */
    int getUserConsent();

    /**
     * Takes the codes of getUserConsent.
     */
    void setUserConsent(int consent);

    /** 0 undefined, 1 opt out of sale, 2 accept sale. */
    int getCcpaStatus();

    /**
     * Takes the codes of getCcpaStatus.
     */
    void setCcpaStatus(int status);
}
