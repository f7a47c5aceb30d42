package com.cleversolutions.adapters

import com.cleversolutions.adapters.ironsource.IronSourceBannerAgent
import com.cleversolutions.adapters.ironsource.IronSourceBiddingUnit
import com.cleversolutions.adapters.ironsource.IronSourceListener
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * Adapter for IronSource: fullscreen ads use demand-only instances, created through the shared
 * listener.
 */
internal class IronSourceAdapter : MediationAdapter("IronSource") {

    // One listener routes the demand-only callbacks of every instance to its agent
    private val listener = IronSourceListener()

    override fun getAdapterVersion(): String = "7.2.1.1"

    override fun getRequiredVersion(): String = "7.2.1"

    override fun getNetworkClass() = IronSource::class

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    override fun getVerifyError(): String {
        // The app key comes from the remote config (ironsource_app_id).
        return if (getAppID().isEmpty()) "App Key is empty" else ""
    }

    override fun initMain() {
        // The listeners are registered before the start so no demand-only callback is missed.
        IronSource.setISDemandOnlyInterstitialListener(listener)
        IronSource.setISDemandOnlyRewardedVideoListener(listener)
        // Initializes with the app key from getAppID; an empty key is caught by getVerifyError.
        IronSource.init(getContextService().getContext(), getAppID())
        onInitialized(true, "")
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent? {
        // 2 and 4 are the ad type flags of interstitial and rewarded.
        return listener.createAgent(info.readSettings().getString("inter_Id"), 2)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent? {
        return listener.createAgent(info.readSettings().getString("reward_Id"), 4)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent? {
        // getString throws when banner_Id is missing.
        return IronSourceBannerAgent(info.readSettings().getString("banner_Id"))
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        val flag = getRemoteField(adType, adSize, true, true) ?: return null
        // A zero or missing flag setting keeps this format in the waterfall.
        if (info.readSettings().optInt(flag) == 0) return null
        // Unlike InMobi, no placement id is read here; the unit gets the whole mediation info.
        return IronSourceBiddingUnit(adType, info)
    }
}
