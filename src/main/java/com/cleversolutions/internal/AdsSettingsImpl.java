/*
 * Holds the app-wide ad settings as plain fields with defaults, and each setter stores its value
 * as given, with no range check. Only the debug and mute values are also pushed into
 * MediationGlobals, by their setters and again by applyConfig. Every other value is read by its
 * consumer each time it is needed, so a change applies from the next read. For example,
 * AdContainer reads the banner refresh interval each time it schedules a refresh.
 */
package com.cleversolutions.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.internal.mediation.MediationGlobals;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings behind CAS.settings. Debug mode and muted sounds reach the adapters through
 * MediationGlobals; the other values are read where they apply.
 */
public final class AdsSettingsImpl implements AdsSettings {
    private boolean debugMode = false;
    private boolean mutedAdSounds = false;
    /**
     * In seconds: AdContainer multiplies it by 1000 for its refresh timer and posts no timer when
     * it is 0 or less, so the default gives a new banner every 30 seconds.
     */
    private int bannerRefreshInterval = 30;
    private int interstitialInterval = 0;
    /**
     * 0 keeps banner autoload on; AdContainer treats only 5 as manual loading, where banners load
     * only through loadNextAd.
     */
    private int loadingMode = 0;
    private boolean allowInterstitialAdsWhenVideoCostAreLower = false;
    private Set<String> testDeviceIDs = new HashSet<>();
    /**
     * taggedAudience, userConsent and ccpaStatus all start at 0, and their setters accept any int.
     */
    private int taggedAudience = 0;
    private int userConsent = 0;
    private int ccpaStatus = 0;

    /**
     * The adapters are created with the config, after the app may have set its settings: they get
     * the current debug and mute state.
     */
    public void applyConfig(@NonNull Context context, @NonNull AdsInternalConfig config) {
        MediationGlobals.INSTANCE.setNativeDebug(debugMode);
        MediationGlobals.INSTANCE.setMuteAdSounds(mutedAdSounds);
    }

    @Override
    public boolean getDebugMode() {
        return debugMode;
    }

    @Override
    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
        // Pushed on every call, even when the value is unchanged, unlike setMutedAdSounds below.
        MediationGlobals.INSTANCE.setNativeDebug(enabled);
    }

    @Override
    public boolean getMutedAdSounds() {
        return mutedAdSounds;
    }

    @Override
    public void setMutedAdSounds(boolean muted) {
        // An unchanged value returns before MediationGlobals is touched.
        if (mutedAdSounds == muted) return;
        mutedAdSounds = muted;
        MediationGlobals.INSTANCE.setMuteAdSounds(muted);
    }

    @Override
    public int getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }

    @Override
    public void setBannerRefreshInterval(int seconds) {
        // A banner timer that is already posted keeps its old delay; the new value applies from
        // the next scheduleRefresh.
        bannerRefreshInterval = seconds;
    }

    @Override
    public int getInterstitialInterval() {
        return interstitialInterval;
    }

    @Override
    public void setInterstitialInterval(int seconds) {
        interstitialInterval = seconds;
    }

    @Override
    public int getLoadingMode() {
        return loadingMode;
    }

    @Override
    public void setLoadingMode(int mode) {
        // AdContainer reads this in tryLoadAd, so a change takes effect on a container's next size
        // change or window attach.
        loadingMode = mode;
    }

    @Override
    public boolean getAllowInterstitialAdsWhenVideoCostAreLower() {
        return allowInterstitialAdsWhenVideoCostAreLower;
    }

    @Override
    public void setAllowInterstitialAdsWhenVideoCostAreLower(boolean allow) {
        allowInterstitialAdsWhenVideoCostAreLower = allow;
    }

    @NonNull
    @Override
    public String getPluginPlatformName() {
        return "Native";
    }

    @NonNull
    @Override
    public String getPluginPlatformVersion() {
        return CAS.getSDKVersion();
    }

    @NonNull
    @Override
    public Set<String> getTestDeviceIDs() {
        return testDeviceIDs;
    }

    @Override
    public void setTestDeviceIDs(@NonNull Set<String> ids) {
        // The set passed in is kept itself and the getter returns that same set, so later changes
        // the caller makes to it show up here.
        testDeviceIDs = ids;
    }

    @Override
    public int getTaggedAudience() {
        return taggedAudience;
    }

    @Override
    public void setTaggedAudience(int audience) {
        taggedAudience = audience;
    }

    @Override
    public int getUserConsent() {
        return userConsent;
    }

    @Override
    public void setUserConsent(int consent) {
        userConsent = consent;
    }

    @Override
    public int getCcpaStatus() {
        return ccpaStatus;
    }

    @Override
    public void setCcpaStatus(int status) {
        ccpaStatus = status;
    }
}
