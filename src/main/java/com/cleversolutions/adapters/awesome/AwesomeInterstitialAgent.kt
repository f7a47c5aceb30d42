/*
 * Mediation agent for SuperAwesome full-screen ads, using either the static SAVideoAd API through
 * AwesomeEventDispatcher or SAInterstitialAd, as chosen by videoAd. Loading runs on the main
 * thread through requestMainThread, and showAd plays the ad cached for placementId. SDK events
 * become load, show, click, completion and close reports, and show-phase events are honoured only
 * after showAd has set showRequested.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NotFoundIDException
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

internal class AwesomeInterstitialAgent(
    val placementId: Int,
    private val videoAd: Boolean,
    private val closeWarning: Boolean
) : MediationAgent(), SAInterface {

    /**
     * A zero placement id is rejected at construction with NotFoundIDException.
     */
    init {
        if (placementId == 0)
            throw NotFoundIDException("id")
    }

    override fun getCreativeIdentifier(): String = placementId.toString()

    override fun getVersionInfo(): String = SAVersion.getSDKVersion(null)

    override fun isShowWithoutNetwork(): Boolean = false

    /**
     * Set by showAd and cleared on close or show failure; shown, clicked, ended, failed-to-show
     * and closed events are ignored while it is false.
     */
    private var showRequested = false

    override fun onEvent(id: Int, event: SAEvent?) {
        when (event) {
            SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
            SAEvent.adEmpty -> onAdFailedToLoad("No Fill", 3)
            SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed", 0)
            SAEvent.adShown -> if (showRequested) onAdShown()
            SAEvent.adClicked -> if (showRequested) onAdClicked()
            // Completion on adEnded is reported only when closeWarning is set.
            SAEvent.adEnded -> if (showRequested && closeWarning) onAdCompleted()
            SAEvent.adFailedToShow -> if (showRequested) {
                showRequested = false
                showFailed("Internal")
            }
            SAEvent.adClosed -> if (showRequested) {
                showRequested = false
                onAdClosed()
            }
            else -> {}
        }
    }

    override fun onRequestMainThread() {
        if (videoAd) {
            AwesomeEventDispatcher.register(this)
        } else {
            // SAInterstitialAd takes one static listener, so each request points it at this agent.
            SAInterstitialAd.setListener(this)
            if (SAInterstitialAd.hasAdAvailable(placementId)) {
                onAdLoaded()
            } else {
                SAInterstitialAd.load(placementId, findActivity())
            }
        }
    }

    override fun requestAd() = requestMainThread()

    override fun showAd() {
        // Set first, so the adShown and later events from this play are accepted.
        showRequested = true
        if (videoAd) {
            if (!SAVideoAd.hasAdAvailable(placementId)) {
                showFailed("Ad not ready")
            } else {
                // The close-button warning is set on the static SAVideoAd API right before each
                // play.
                SAVideoAd.setCloseButtonWarning(closeWarning)
                SAVideoAd.play(placementId, findActivity())
            }
        } else {
            if (SAInterstitialAd.hasAdAvailable(placementId))
                SAInterstitialAd.play(placementId, findActivity())
            else
                showFailed("Ad not ready")
        }
    }

}
