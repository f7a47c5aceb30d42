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

    private var banner: DorlebexInterstitialAdapter? = null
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
     * Requires both the base cache state and the adapter to report ready.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && banner?.isAdReady() == true
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        loadPending = true
        var banner = banner
        if (banner == null) {
            // Only rewarded ads register the second listener, so reward callbacks are not wired
            // for the interstitial type.
            banner = DorlebexInterstitialAdapter(findActivity(), type)
            banner.setAdListener(this)
            if (type == DorlebexAdFormat.AdType.REWARDED_VIDEO)
                banner.setRewardListener(this)
            this.banner = banner
        } else {
            // A reused adapter that is already cached reports loaded without reloading; otherwise
            // it is rebound to the current activity first.
            if (banner.isAdReady()) {
                // If cached complete immediately
                loadPending = false
                onAdLoaded()
                return
            }
            banner.setActivity(context as? Activity)
        }
        banner.load()
    }

    override fun isShowWithoutNetwork() = false

    override fun showAd() {
        // Throws if called before any request has created the adapter.
        val banner = banner!!
        banner.setActivity(context as? Activity)

        // Presenting twice raises an exception, which the caller receives as a show failure.
        if (banner.isShowing()) {
            throw Exception("Already presented")
        }
        banner.show()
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
            if (++sessionFailures < 2) {
                onAdFailedToLoad("Load Failed", 0)
            } else {
                // Too many failures: drop the ad and skip this session
                banner?.destroy()
                // The adapter is dropped so the next request builds a fresh one.
                banner = null
                sessionFailures = 0
                onAdFailedToLoad("Session ignored", 0, 560f)
            }
        }
    }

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
