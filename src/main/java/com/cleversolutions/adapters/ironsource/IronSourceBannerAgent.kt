/*
 * Loads and shows one IronSource demand-only banner by instance id. requestAd creates the layout
 * for the current activity and banner size, registers this agent as its listener, starts the load
 * and keeps the layout as the view. Load results and clicks come back through the listener
 * methods. The loaded flag lets the banner be destroyed at most once per successful load, whether
 * by disposeAd or after an impression completes.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceBannerAgent(val instanceId: String) : MediationBannerAgent(),
    ISDemandOnlyBannerListener {

    private var bannerLayout: ISDemandOnlyBannerLayout? = null
    /**
     * Set only by onBannerAdLoaded, and cleared before the SDK destroy call.
     */
    private var isBannerLoaded = false

    fun setBannerLayout(layout: ISDemandOnlyBannerLayout?) {
        bannerLayout = layout
    }

    override fun getView() = bannerLayout

    override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

    override fun disposeAd() {
        super.disposeAd()
        destroyBanner()
        setBannerLayout(null)
    }

    /**
     * Skips the SDK destroy call if the banner never loaded or was already destroyed.
     */
    private fun destroyBanner() {
        if (isBannerLoaded) {
            isBannerLoaded = false
            IronSource.destroyISDemandOnlyBanner(instanceId)
        }
    }

    override fun requestAd() {
        val banner = IronSource.createBannerForDemandOnly(
            findActivity(), getBannerSize()
        )
        banner.layoutParams = createLayoutParams()
        banner.setBannerDemandOnlyListener(this)
        // Loads against the activity the layout was created for, not a fresh lookup.
        IronSource.loadISDemandOnlyBanner(banner.activity, banner, instanceId)
        // The layout is stored after the load call, so getView returns it even before the load
        // finishes.
        setBannerLayout(banner)
    }

    override fun onBannerAdLoaded(instanceId: String?) {
        isBannerLoaded = true
        onAdLoaded()
    }

    /**
     * handleLoadError is given the IronSource error as is, and it may be null.
     */
    override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        handleLoadError(error)
    }

    override fun onBannerAdShown(instanceId: String?) {
        // Unused event
    }

    override fun onBannerAdClicked(instanceId: String?) {
        onAdClicked()
    }

    /**
     * Once an impression is complete, the banner is destroyed and reported as a load failure with
     * code 1001, so it is not shown again.
     */
    override fun impressionComplete() {
        destroyBanner()
        onAdFailedToLoad("Impression done", 1001, 0.0f)
    }

    override fun onBannerAdLeftApplication(instanceId: String?) {
        // Unused event
    }
}
