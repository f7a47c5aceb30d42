/*
 * Mediation agent for InMobi interstitials, holding one InMobiInterstitial that is created on the
 * first request or bid and reused after that. Bidding setups preload through startBidding and
 * later load through the preload manager, while non-bidding setups call load directly. The inner
 * listener turns InMobi callbacks into loaded, failed, shown, clicked, closed and completed
 * reports, and it forwards fetch results to the bidding unit when one exists. showAd plays the ad
 * only when InMobi reports it ready.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

internal class InMobiInterstitialAgent(
    private val placementId: Long,
    biddingUnit: InMobiBiddingUnit?
) : MediationAgent(), InMobiBiddingUnit.BiddingAgentStarter {

    private val listener = InterstitialEventListener(biddingUnit)

    private var interstitial: InMobiInterstitial? = null

    /**
     * Only the reference is cleared; no InMobi destroy call is made here.
     */
    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    private var creativeId: String? = null
    override fun getCreativeIdentifier(): String? = creativeId

    override fun getVersionInfo(): String = InMobiSdk.getVersion()

    override fun isShowWithoutNetwork(): Boolean = false

    /**
     * Needs base agreement and a created interstitial; readiness itself is checked later, in
     * showAd.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && interstitial != null

    override fun onRequestMainThread() {
        val interstitial = interstitial ?: createInterstitial(findActivity())

        // A bidding unit means the ad was preloaded in startBidding, so loading finishes through
        // the preload manager.
        if (listener.bidding != null)
            interstitial.preloadManager.load()
        else
            interstitial.load()
    }

    override fun requestAd() = requestMainThread()

    override fun showAd() {
        val ad = interstitial
        // A missing interstitial and one that isn't ready both end in "Ad not ready".
        if (ad?.isReady == true) {
            ad.show()
        } else {
            showFailed("Ad not ready")
        }
    }

    fun setCreativeId(id: String?) {
        creativeId = id
    }

    fun createInterstitial(activity: Activity): InMobiInterstitial {
        // The agent's single listener is passed in, so every callback returns through the inner
        // class.
        val ad = InMobiInterstitial(activity,
            placementId,
            listener)
        ad.setExtras(InMobiUtils.getCoppaParams(this))
        this.interstitial = ad
        return ad
    }

    override fun startBidding(context: Context, bidding: InMobiBiddingUnit) {
        // Uses the given context when it is an Activity, and otherwise falls back to findActivity.
        val ad = this.interstitial ?: createInterstitial(context as? Activity ?: findActivity())
        ad.preloadManager.preload()
    }

    private inner class InterstitialEventListener(
        val bidding: InMobiBiddingUnit?
    ) : InterstitialAdEventListener() {

        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            setCreativeId(info.creativeID)
            onAdLoaded()
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            onAdClosed()
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            val error = InMobiUtils.toBiddingError(status)
            onAdFailedToLoad(error.message, error.code)
        }

        /**
         * Display failure is reported through showFailed with a fixed reason.
         */
        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            showFailed("Internal")
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            onAdShown()
        }

        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            bidding?.onAdRequestStatus(this@InMobiInterstitialAgent, status)
        }

        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            bidding?.onAdResponse(this@InMobiInterstitialAgent, info)
        }

        override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>) {
            onAdClicked()
        }

        /**
         * A reward unlock is reported as completion.
         */
        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) {
            onAdCompleted()
        }
    }
}
