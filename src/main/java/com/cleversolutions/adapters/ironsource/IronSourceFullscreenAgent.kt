/*
 * Base for IronSource LevelPlay interstitial and rewarded agents; it implements no requestAd or
 * showAd of its own. It forwards LevelPlay callbacks to the agent lifecycle: ready goes to
 * onAdLoaded, load failure through handleLoadError, open to onAdShown, show failure to showFailed,
 * reward to onAdCompleted and close to onAdClosed. It keeps the AdInfo from the latest ready or
 * open callback and the caller's MediationInfo, which supply network name, identifier and creative
 * id.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

abstract class IronSourceFullscreenAgent : MediationAgent(), LevelPlayRewardedVideoManualListener,
    LevelPlayInterstitialListener, IronSourceAdData {

    private var adInfo: AdInfo? = null
    private var mediationInfo: MediationInfo? = null

    override fun getAdInfo(): AdInfo? {
        return adInfo
    }

    override fun setMediationInfo(info: MediationInfo?) {
        mediationInfo = info
    }

    fun setAdInfo(value: AdInfo?) {
        adInfo = value
    }

    fun getMediationInfo(): MediationInfo? {
        return mediationInfo
    }

    /**
     * Falls back to "IronSource" when no MediationInfo is set or its net is null.
     */
    override fun getNetwork(): String {
        return mediationInfo?.net ?: "IronSource"
    }

    override fun getVersionInfo(): String {
        return IronSourceUtils.getSDKVersion()
    }

    override fun getCreativeIdentifier(): String? {
        return adInfo?.auctionId
    }

    override fun getIdentifier(): String? {
        return mediationInfo?.identifier ?: super.getIdentifier()
    }

    /**
     * Only AdInfo is cleared, so the creative id becomes null while the MediationInfo-based
     * network and identifier stay.
     */
    override fun disposeAd() {
        super.disposeAd()
        adInfo = null
    }

    override fun onAdReady(adInfo: AdInfo) {
        this.adInfo = adInfo
        onAdLoaded()
    }

    override fun onAdLoadFailed(error: IronSourceError) {
        handleLoadError(error)
    }

    /**
     * AdInfo is refreshed on open, so the creative id reflects the ad actually shown.
     */
    override fun onAdOpened(adInfo: AdInfo) {
        this.adInfo = adInfo
        onAdShown()
    }

    override fun onAdShowSucceeded(adInfo: AdInfo) {
    }

    /**
     * A null error is reported as "Empty error".
     */
    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo) {
        showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onAdClicked(adInfo: AdInfo) {
        onAdClicked()
    }

    /**
     * Both click overloads, with or without a Placement, report the same single click.
     */
    override fun onAdClicked(placement: Placement, adInfo: AdInfo) {
        onAdClicked()
    }

    override fun onAdRewarded(placement: Placement, adInfo: AdInfo) {
        onAdCompleted()
    }

    override fun onAdClosed(adInfo: AdInfo) {
        onAdClosed()
    }
}
