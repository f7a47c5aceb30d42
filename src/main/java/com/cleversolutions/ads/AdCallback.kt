package com.cleversolutions.ads

/**
 * Callback of one fullscreen ad show, called on the main thread.
 */
interface AdCallback {
    /**
     * ad describes the agent whose ad is being shown.
     */
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    /** The rewarded ad was watched to the end, or an interstitial was closed. */
    fun onComplete()
    fun onClosed()
}
