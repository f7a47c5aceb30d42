/*
 * Drives a Unity Ads interstitial placement through the static UnityAds API. requestAd leads to
 * onRequestMainThread, which calls UnityAds.load with this agent as load listener, and showAd
 * calls UnityAds.show with this agent as show listener. The load and show callbacks are translated
 * into the base class's loaded, failed, shown, clicked, completed and closed events. No ad object
 * is kept, so the placement id alone links calls to callbacks.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

class UnityInterstitialAgent(private val placementId: String)
    : MediationAgent(), IUnityAdsLoadListener, IUnityAdsShowListener {

    override fun getCreativeIdentifier() = placementId

    override fun getVersionInfo() = UnityAds.getVersion()

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        val activity = findActivity()
        // When the found activity is already finishing, the method throws, so neither onAdShown
        // nor UnityAds.show runs.
        if (activity.isFinishing)
            throw Exception("Target activity is finishing")
        // onAdShown is reported before UnityAds.show is called, not from onUnityAdsShowStart,
        // which is empty.
        onAdShown()
        UnityAds.show(activity, placementId, this)
    }

    override fun onRequestMainThread() {
        UnityAds.load(placementId, this)
    }

    override fun onUnityAdsShowStart(placement: String?) {
    }

    override fun onUnityAdsAdLoaded(placement: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(placement: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
        // Each listed load error maps to a message, a code and, for some, a third float argument.
        // Unlisted errors, including null, fall back to the SDK message with code 0.
        if (error === UnityAds.UnityAdsLoadError.NO_FILL) {
            onAdFailedToLoad("No Fill", 3)
        } else if (error === UnityAds.UnityAdsLoadError.INVALID_ARGUMENT) {
            onAdFailedToLoad(message, 6, 360f)
        } else if (error === UnityAds.UnityAdsLoadError.INITIALIZE_FAILED) {
            onAdFailedToLoad("Unity not initialized", 0, 120f)
        } else if (error === UnityAds.UnityAdsLoadError.TIMEOUT) {
            onAdFailedToLoad("No connection", 2, 10f)
        } else {
            onAdFailedToLoad(message, 0)
        }
    }

    override fun onUnityAdsShowFailure(placement: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
        // Failures for other placements, or with a null error or message, are ignored.
        if (placement == placementId && error != null && message != null) {
            // Timeouts and internal errors are not reported as show failures
            if (error !== UnityAds.UnityAdsShowError.TIMEOUT &&
                    error !== UnityAds.UnityAdsShowError.INTERNAL_ERROR &&
                    message.indexOf("Show Invocation Timeout") < 0) {
                showFailed(error.name + " " + message)
            }
        }
    }

    override fun onUnityAdsShowClick(placement: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(placement: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        // onAdClosed follows every completion state; only COMPLETED also reports onAdCompleted.
        if (state === UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            onAdCompleted()
        }
        onAdClosed()
    }

}
