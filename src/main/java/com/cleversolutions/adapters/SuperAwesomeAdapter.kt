/*
 * Adapts the SuperAwesome SDK to the mediation framework. It initializes the SDK, applies global
 * video and test mode flags, and reports completion through onInitializeDelayed. Agents read their
 * placement IDs from mediation settings. For banners, the size chooses which settings key is tried
 * first before falling back to "banner_Id". Bidding is offered only for ad types whose remote flag
 * is set to a nonzero value.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.awesome.AwesomeBannerAgent
import com.cleversolutions.adapters.awesome.AwesomeInterstitialAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

internal class SuperAwesomeAdapter : MediationAdapter("SuperAwesome") {

    override fun getAdapterVersion(): String = "8.3.7.1"

    override fun getRequiredVersion(): String = "8.3.7"

    override fun getNetworkClass() = SAInterstitialAd::class

    override fun getVersionAndVerify(): String {
        val sdkVersion = SAVersion.getSDKVersion(null)
        // Keeps the text after the first underscore, so "android_8.3.7" gives "8.3.7". With no
        // underscore, indexOf returns -1 and the whole string is kept.
        return sdkVersion.substring(sdkVersion.indexOf('_') + 1)
    }

    override fun initMain() {
        AwesomeAds.init(getContextService().getApplication(), getSettings().getDebugMode())

        // These video options are static and apply to every SAVideoAd, not to a single agent.
        SAVideoAd.setSmallClick(true)
        SAVideoAd.setCloseAtEnd(true)
        SAVideoAd.setCloseButton(false)

        if (isDemoAdMode()) {
            SAVideoAd.setTestMode(true)
            SAInterstitialAd.setTestMode(true)
        }
        onInitializeDelayed()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent? {
        val settings = info.readSettings()
        val id = settings.getInt("inter_Id")
        // The interstitial plays as video when the label is "Video" or "isInterVideo" is positive,
        // and never shows a close warning.
        return AwesomeInterstitialAgent(
            id,
            info.getLabel() == "Video" || settings.optInt("isInterVideo", 0) > 0,
            false
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent? {
        val id = info.readSettings().getInt("reward_Id")
        // Rewarded ads are always video and always use the close warning.
        return AwesomeInterstitialAgent(id, videoAd = true, closeWarning = true)
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent? {
        if (size.getHeight() < 50)
            // Heights under 50 are handed to the base class implementation.
            return super.initBanner(info, size)

        val settings = info.readSettings()
        var placementId = 0
        // Example: height 250 tries "banner_IdMREC", then "banner_mpu". Height 90 tries
        // "banner_IdLEAD", then "banner_tablet". Height 50 skips both and uses "banner_Id". A zero
        // value counts as absent.
        if (size.getHeight() > 249) {
            placementId = settings.optInt("banner_IdMREC", 0)
                .takeIf { it != 0 } ?: settings.optInt("banner_mpu", 0)
        } else if (size.getHeight() > 89) {
            placementId = settings.optInt("banner_IdLEAD", 0)
                .takeIf { it != 0 } ?: settings.optInt("banner_tablet", 0)
        }
        // Zero means no size-specific placement was configured, so the generic banner ID is used.
        if (placementId == 0)
            placementId = settings.getInt("banner_Id")
        return AwesomeBannerAgent(placementId)
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        // Ad type 1 never takes part in bidding.
        if (adType == 1) return null
        val flag =
            getRemoteField(adType, adSize, true, true) ?: return null
        val settings = info.readSettings()
        // The setting named by the remote field acts as an on/off switch, and zero or absent
        // disables bidding.
        if (settings.optInt(flag) == 0) return null
        return settings.crossMediation(info)
    }

}
