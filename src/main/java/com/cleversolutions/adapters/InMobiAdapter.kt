/*
 * Connects the InMobi SDK to the mediation. prepareSettings stores the account id from the network
 * settings, and initMain starts the SDK with that stored id, so the SDK only gets a real id once
 * prepareSettings has seen settings that hold one. getVerifyError reports the empty id. Each
 * format gets its own agent, built from a numeric placement id. A bidding unit is created only
 * when the format's remote flag setting is non-zero.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.inmobi.InMobiBannerAgent
import com.cleversolutions.adapters.inmobi.InMobiBiddingUnit
import com.cleversolutions.adapters.inmobi.InMobiInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.sdk.InMobiSdk

internal class InMobiAdapter : MediationAdapter("InMobi") {

    override fun getAdapterVersion(): String = "10.1.2.1"

    override fun getRequiredVersion(): String = "10.1.2"

    override fun getNetworkClass() = InMobiInterstitial::class

    override fun getVersionAndVerify(): String = InMobiSdk.getVersion()

    override fun getVerifyError(): String {
        // An empty string means verification passed.
        return if (getAppID().isEmpty()) "Account ID is empty" else ""
    }

    override fun prepareSettings(info: MediationInfo) {
        // The account id is read once, from the first settings that hold it.
        if (getAppID().isEmpty()) {
            setAppID(info.readSettings().optString("AccountID", ""))
        }
    }

    override fun initMain() {
        InMobiSdk.init(getContextService().getContext(), getAppID())
        onInitialized(true, "")
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent? {
        // The placement id is read as a number with no default value, unlike the optString reads
        // that fall back to an empty string.
        return InMobiInterstitialAgent(info.readSettings().getLong("inter_Id"), null)
    }

    // Rewarded ads use the interstitial agent; the reward comes with onRewardsUnlocked.
    override fun initRewarded(info: MediationInfo): MediationAgent? {
        return InMobiInterstitialAgent(info.readSettings().getLong("reward_Id"), null)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent? {
        return InMobiBannerAgent(info.readSettings().getLong("banner_Id"), null)
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        // A null field name means this type and size get no bidding unit.
        val flag = getRemoteField(adType, adSize, true, true) ?: return null
        val settings = info.readSettings()
        // A zero or missing flag setting keeps this format in the waterfall.
        if (settings.optInt(flag) == 0) return null
        // The ad type flag picks the placement key: 1 reads banner_Id and 2 reads inter_Id. Any
        // other value, such as 4 for rewarded, reads reward_Id.
        val key = when (adType) {
            1 -> "banner_Id"
            2 -> "inter_Id"
            else -> "reward_Id"
        }
        return InMobiBiddingUnit(adType, info, settings.getLong(key))
    }
}
