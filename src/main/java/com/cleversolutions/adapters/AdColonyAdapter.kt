package com.cleversolutions.adapters

import com.adcolony.sdk.AdColony
import com.cleversolutions.adapters.adcolony.AdColonyBannerAgent
import com.cleversolutions.adapters.adcolony.AdColonyFullscreenAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * Adapter for AdColony: configures the SDK at main init and makes one agent per format from the
 * zone ids in the settings.
 */
internal class AdColonyAdapter : MediationAdapter("AdColony") {

    override fun getAdapterVersion(): String = "4.8.0.1"

    override fun getRequiredVersion(): String = "4.8.0"

    override fun getNetworkClass() = AdColony::class

    // Empty until the SDK is configured.
    override fun getVersionAndVerify(): String = AdColony.getSDKVersion()

    override fun initMain() {
        AdColony.configure(getContextService().getContext())
        // Success is reported at once, without waiting for any SDK callback.
        onInitialized(true, "")
    }

    // A missing zone id reads as empty and fails at load with the SDK's error.
    override fun initInterstitial(info: MediationInfo): MediationAgent? =
        AdColonyFullscreenAgent(info.readSettings().optString("inter_Id", ""), false, null)

    /**
     * Differs from the interstitial agent only in its true second argument.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent? =
        AdColonyFullscreenAgent(info.readSettings().optString("reward_Id", ""), true, null)

    // The agent picks the banner size from its size id.
    override fun initBanner(info: MediationInfo): MediationBannerAgent? =
        AdColonyBannerAgent(info.readSettings().optString("banner_Id", ""), null)

}
