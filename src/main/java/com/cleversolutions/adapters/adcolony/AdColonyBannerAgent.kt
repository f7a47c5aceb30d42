/*
 * Loads and holds an AdColony banner view for one zone. requestAd asks AdColony for a view,
 * optionally with bid markup. The result comes back on ViewListener, which stores the view on the
 * agent and reports loaded, or reports a failure code. Disposal destroys the held view on the main
 * thread and clears it, so getView returns null afterwards.
 */
package com.cleversolutions.adapters.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class AdColonyBannerAgent(
    private val zone: String,
    private val adMarkup: String?,
) : MediationBannerAgent() {

    override fun getVersionInfo(): String {
        return "4.8.0"
    }

    override fun requestAd() {
        // An empty SDK version string is treated as "not initialized", and the request fails with
        // a retry delay of 5.
        if (isSdkNotInitialized()) {
            onAdFailedToLoad("Not initialized", 0, 5f)
            return
        }
        val options = AdColonyAdOptions()
        // Markup is attached only when it is non-null and non-empty, and otherwise a regular zone
        // request is made.
        if (adMarkup?.isNotEmpty() == true) {
            log("Load ad with adm : $adMarkup")
            options.setOption("adm", adMarkup)
        }

        // Size id 1 maps to leaderboard and 2 to medium rectangle. Any other id, including 0, maps
        // to a standard banner.
        val size = when (getSizeId()) {
            1 -> AdColonyAdSize.LEADERBOARD
            2 -> AdColonyAdSize.MEDIUM_RECTANGLE
            else -> AdColonyAdSize.BANNER
        }
        // The outcome arrives asynchronously on the listener, not as a return value.
        AdColony.requestAdView(zone, listener, size, options)
    }

    private fun isSdkNotInitialized() = AdColony.getSDKVersion().isEmpty()

    private var adView: AdColonyAdView? = null
    private val listener = ViewListener(this)

    override fun getView() = adView

    fun setView(view: AdColonyAdView?) {
        adView = view
    }

    fun getZone() = zone

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        setView(null)
    }

    /**
     * Only AdColonyAdView targets are destroyed here, while other targets get just the base
     * handling.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdColonyAdView)
            target.destroy()
    }

    override fun getCreativeIdentifier(): String? {
        return zone
    }

    private class ViewListener(private val agent: AdColonyBannerAgent) :
        AdColonyAdViewListener() {

        override fun onRequestFilled(ad: AdColonyAdView?) {
            if (ad == null) {
                agent.onAdFailedToLoad("Loaded Null ad view", 0)
                return
            }
            // Fills for a different zone are ignored.
            if (agent.getZone() == ad.zoneId) {
                // If the view cannot be made visible it is discarded and the retry is delayed 360
                // seconds.
                ad.visibility = View.VISIBLE
                if (ad.visibility != View.VISIBLE) {
                    destroyAdView(agent, ad)
                    agent.onAdFailedToLoad("Ad blocked by OS", 0, 360f)
                    return
                }
                agent.setView(ad)
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (zone != null && agent.getZone() == zone.zoneID) {
                when {
                    // Zone type 1 is the banner format. Other types fail with code 6, a valid
                    // banner zone fails as no fill with code 3, and an invalid zone fails with
                    // code 0.
                    zone.zoneType != 1 ->
                        agent.onAdFailedToLoad("Ad Zone have not Banner format", 6)
                    zone.isValid ->
                        agent.onAdFailedToLoad("No Fill", 3)
                    else -> agent.onAdFailedToLoad("Ad Zone invalid", 0)
                }
            }
        }

        /**
         * Clicks are forwarded without checking the zone or view.
         */
        override fun onClicked(ad: AdColonyAdView?) {
            agent.onAdClicked()
        }
    }

    companion object {
        /**
         * Destroys an ad view that stayed hidden after being made visible.
         */
        private fun destroyAdView(agent: AdColonyBannerAgent, ad: AdColonyAdView) {
            agent.destroyMainThread(ad)
        }
    }
}
