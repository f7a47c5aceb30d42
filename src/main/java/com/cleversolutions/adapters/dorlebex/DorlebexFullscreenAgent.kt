/*
 * Drives one DorlebexInterstitialAdapter through loading and showing for the mediation layer, and
 * turns its callbacks into onAdLoaded, onAdFailedToLoad, onAdShown, onAdClosed and onAdCompleted.
 * A request runs on the main thread. It builds the adapter once, with this agent as listener, and
 * later reuses it, finishing at once if an ad is already ready. The loadPending flag marks a
 * request whose outcome is still owed, so only the first error or no-offer callback after a
 * request is reported. sessionFailures counts consecutive errors, and a ready callback resets it.
 */
package com.cleversolutions.adapters.dorlebex

import android.app.Activity

import com.cleversolutions.ads.mediation.MediationAgent
import com.dorlebex.sdk.api.DorlebexAdFormat
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialBase

/**
 * Dorlebex interstitial or rewarded agent, depending on type. It reuses one adapter across requests
 * and skips a session for 560 seconds after two consecutive load failures.
 */
class DorlebexFullscreenAgent(private val type: DorlebexAdFormat.AdType) : MediationAgent(),
    InterstitialBase.AdListener, InterstitialBase.RewardListener {

    private var interstitial: DorlebexInterstitialAdapter? = null
    private var sessionFailures = 0
    private var loadPending = false

    override fun onInterstitialOpen() {
        onAdShown()
    }

    override fun onInterstitialClose() {
        onAdClosed()
    }

    override fun getVersionInfo() = DorlebexSDK.getSDKVersion()

    /**
     * The base state and the adapter must agree: a missing adapter, or one with no ready ad,
     * counts as not cached.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitial?.isAdReady() == true
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Set before any branch, so an error or no-offer callback raised during load() below is
        // still reported.
        loadPending = true
        var interstitial = interstitial
        if (interstitial == null) {
            interstitial = DorlebexInterstitialAdapter(findActivity(), type)
            interstitial.setAdListener(this)
            // Only rewarded adapters register this agent as reward listener, which is what routes
            // onRewardReceived to onAdCompleted.
            if (type == DorlebexAdFormat.AdType.REWARDED_VIDEO)
                interstitial.setRewardListener(this)
            this.interstitial = interstitial
        } else {
            if (interstitial.isAdReady()) {
                // If cached complete immediately
                loadPending = false
                onAdLoaded()
                return
            }
            // A reused adapter is handed the activity behind the current context, or null when the
            // context is not an Activity.
            interstitial.setActivity(context as? Activity)
        }
        interstitial.load()
    }

    override fun isShowWithoutNetwork() = false

    override fun showAd() {
        val interstitial = interstitial!!
        interstitial.setActivity(context as? Activity)

        // Showing an adapter that is already presenting is refused by throwing to the caller.
        if (interstitial.isShowing()) {
            throw Exception("Already presented")
        }
        interstitial.show()
    }

    //###############################################
    //###             AD CALLBACKS                ###
    //###############################################

    override fun onInterstitialReady() {
        sessionFailures = 0
        loadPending = false
        onAdLoaded()
    }

    override fun onInterstitialError() {
        if (loadPending) {
            loadPending = false
            // Example: the first error after a success makes sessionFailures 1 and is reported as
            // a plain failure. A second error in a row makes it 2, so the adapter is destroyed and
            // dropped, the counter is reset, and the failure carries a 560 delay; the next request
            // then builds a fresh adapter.
            if (++sessionFailures < 2) {
                onAdFailedToLoad("Load Failed", 0)
            } else {
                // Too many failures: drop the ad and skip this session
                interstitial?.destroy()
                interstitial = null
                sessionFailures = 0
                onAdFailedToLoad("Session ignored", 0, 560f)
            }
        }
    }

    /**
     * No fill leaves sessionFailures untouched, so it neither adds to the error streak nor ends
     * it.
     */
    override fun onInterstitialNoOffers() {
        if (loadPending) {
            loadPending = false
            onAdFailedToLoad("No Fill", 3)
        }
    }

    override fun onRewardReceived() {
        onAdCompleted()
    }

    override fun onRewardedVideoStarted() {
    }
}
