package com.cleversolutions.adapters

import com.cleversolutions.adapters.unity.UnityBannerAgent
import com.cleversolutions.adapters.unity.UnityInterstitialAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.unity3d.ads.UnityAds

/**
 * Adapter for Unity Ads: one fullscreen agent type serves both interstitial and rewarded.
 */
internal class UnityAdapter : MediationAdapter("Unity") {

    override fun getAdapterVersion(): String = "4.6.1.0"

    override fun getRequiredVersion(): String = "4.6.1"

    override fun getNetworkClass() = UnityAds::class

    override fun getVersionAndVerify(): String = UnityAds.getVersion()

    override fun initMain() {
        // The manager's demo ad mode is passed to the SDK at initialization.
        UnityAds.initialize(getContextService().getContext(), isDemoAdMode())
        // Success is reported at once, without waiting for the SDK's own init result.
        onInitialized(true, "")
    }

    // A missing placement id reads as empty and fails at load with the SDK's error.
    override fun initInterstitial(info: MediationInfo): MediationAgent? =
        UnityInterstitialAgent(info.readSettings().optString("inter_Id", ""))

    // The same agent serves rewarded ads: a completed show is the reward.
    override fun initRewarded(info: MediationInfo): MediationAgent? =
        UnityInterstitialAgent(info.readSettings().optString("reward_Id", ""))

    override fun initBanner(info: MediationInfo): MediationBannerAgent? =
        UnityBannerAgent(info.readSettings().optString("banner_Id", ""))

}
