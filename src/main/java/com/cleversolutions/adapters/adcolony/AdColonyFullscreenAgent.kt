/*
 * Loads and shows one AdColony interstitial or rewarded ad for a zone. requestAd triggers an
 * asynchronous request. InterstitialListener stores the filled ad and reports loaded, and later
 * forwards open, close, click and expiry events, but only for the ad currently held. showAd
 * requires a held, unexpired ad. For rewarded ads it first sets this agent as AdColony's global
 * reward listener, so completion is reported through onReward.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationAgent

internal class AdColonyFullscreenAgent(
    private val zone: String,
    private val isRewarded: Boolean,
    private val adMarkup: String?,
) : MediationAgent(), AdColonyRewardListener {

    private var interstitial: AdColonyInterstitial? = null

    override fun getVersionInfo(): String {
        return "4.8.0"
    }

    override fun isAdCached(): Boolean {
        // Both conditions must hold: the base class state and a stored interstitial object.
        return super.isAdCached() && interstitial != null
    }

    /**
     * Showing is not attempted without a network connection.
     */
    override fun isShowWithoutNetwork() = false

    override fun getCreativeIdentifier(): String? {
        return zone
    }

    override fun requestAd() {
        // An empty SDK version means AdColony is not initialized, and the request fails with a
        // retry delay of 5.
        if (isSdkNotInitialized()) {
            onAdFailedToLoad("Not initialized", 0, 5f)
            return
        }
        val options = AdColonyAdOptions()
        if (adMarkup?.isNotEmpty() == true) {
            log("Load ad with adm : $adMarkup")
            options.setOption("adm", adMarkup)
        }
        AdColony.requestInterstitial(zone, listener, options)
    }

    override fun showAd() {
        val interstitial = this.interstitial
        // A missing ad is checked before expiry, because isExpired can only be read on a non-null
        // interstitial.
        when {
            interstitial == null -> showFailed("Ad not ready")
            interstitial.isExpired -> showFailed("Ad is expired")
            else -> {
                if (isRewarded)
                    // The reward listener is global in AdColony, so it is set just before showing,
                    // which points rewards at the agent being shown.
                    AdColony.setRewardListener(this)
                // A false result from show means AdColony refused to display the ad.
                if (!interstitial.show()) showFailed("Look at AdColony console for details")
            }
        }
    }

    private fun isSdkNotInitialized() = AdColony.getSDKVersion().isEmpty()

    private val listener = InterstitialListener()
    fun setInterstitial(ad: AdColonyInterstitial?) {
        interstitial = ad
    }

    fun getInterstitial() = interstitial
    fun getZone() = zone

    fun isRewarded() = isRewarded

    override fun disposeAd() {
        super.disposeAd()
        // The held ad is destroyed and cleared, so isAdCached becomes false.
        interstitial?.destroy()
        interstitial = null
    }

    override fun onReward(reward: AdColonyReward) {
        // Any reward callback counts as completion, whatever the reward object contains.
        onAdCompleted()
    }

    private inner class InterstitialListener : AdColonyInterstitialListener() {
        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            // A null ad has a null zone ID, which never equals the non-null zone, so it is
            // ignored.
            if (getZone() == ad?.zoneID) {
                if (isRewarded) {
                    val zoneInfo = AdColony.getZone(getZone())
                    // When the zone info cannot be read, the ad is accepted, and only a zone known
                    // to lack rewards is rejected with code 6.
                    if (zoneInfo != null && !zoneInfo.isRewarded) {
                        onAdFailedToLoad("Zone used for rewarded video have no reward option", 6)
                        return
                    }
                }
                setInterstitial(ad)
                onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (zone != null && getZone() == zone.zoneID) {
                when {
                    // Zone type 1 is the banner format, so here it is rejected with code 6, the
                    // reverse of the banner agent's check.
                    zone.zoneType == 1 ->
                        onAdFailedToLoad("Ad Zone have invalid format", 6)
                    zone.isValid ->
                        onAdFailedToLoad("No Fill", 3)
                    else -> onAdFailedToLoad("Ad Zone invalid", 0)
                }
            }
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            // Comparing with the held interstitial drops events from other ads.
            if (getInterstitial() == ad) onAdShown()
        }

        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (getInterstitial() == ad) {
                // Expiry is reported as a load failure with code 1001 and zero delay.
                onAdFailedToLoad("Content expiring", 1001, 0f)
            }
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (getInterstitial() == ad) onAdClosed()
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            if (getInterstitial() == ad) onAdClicked()
        }
    }

}
