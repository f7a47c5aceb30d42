package com.cleversolutions.targetad

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.targetad.views.InterstitialAdActivity

/**
 * Cross-promo interstitial or rewarded ad, shown full screen by InterstitialAdActivity.
 */
internal class TargetFullscreenAgent(info: MediationInfo, val type: AdType) : MediationAgent() {

    val content = TargetAdController.readContent(info)

    override fun getVersionInfo() = TargetAdController.VERSION

    override fun getCreativeIdentifier() = content.url

    override fun requestAd() {
        // The house ad comes with the settings, so it is ready as soon as the network started
        if (TargetAdController.isStarted()) onAdLoaded()
        else onAdFailedToLoad("Not initialized", 0)
    }

    override fun showAd() {
        InterstitialAdActivity.show(findActivity(), this)
    }
}
