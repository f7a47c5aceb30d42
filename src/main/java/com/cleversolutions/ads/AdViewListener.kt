/*
 * Events a CASBannerView forwards from its banner: load, failure with an AdError, presentation
 * with the shown agent's status, and click.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

/**
 * Listener of the events of a [CASBannerView].
 */
interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView)
    fun onAdViewFailed(view: CASBannerView, error: AdError)
    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler)
    fun onAdViewClicked(view: CASBannerView)
}
