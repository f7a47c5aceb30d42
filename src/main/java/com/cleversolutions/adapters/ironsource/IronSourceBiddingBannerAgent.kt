/*
 * Loads one IronSource LevelPlay banner per request and exposes it as the agent's view. It records
 * the AdInfo from the load and the MediationInfo set by the caller, which feed network, identifier
 * and creative reporting. requestAd creates the layout, registers it in the shared layoutRef and
 * starts loading, and IronSource callbacks then report load, failure and click. Because layoutRef
 * is shared, a request fails while any other layout is still referenced, and destroyBanner clears
 * the reference only when it points at this agent's own view.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

import java.lang.ref.WeakReference

class IronSourceBiddingBannerAgent : MediationBannerAgent(), LevelPlayBannerListener, IronSourceAdData {

    private var bannerLayout: IronSourceBannerLayout? = null
    private var adInfo: AdInfo? = null
    private var mediationInfo: MediationInfo? = null

    /**
     * Acts only if the shared reference still points at this agent's layout, so one agent never
     * destroys a banner another agent registered. The isDestroyed check avoids a second
     * destroyBanner call.
     */
    private fun destroyBanner() {
        val lastView = view
        if (lastView != null && layoutRef?.get() == lastView) {
            layoutRef = null
            if (!lastView.isDestroyed) {
                IronSource.destroyBanner(lastView)
            }
        }
    }

    override fun getAdInfo(): AdInfo? {
        return adInfo
    }

    override fun setMediationInfo(info: MediationInfo?) {
        mediationInfo = info
    }

    override fun getView(): IronSourceBannerLayout? {
        return bannerLayout
    }

    fun setBannerLayout(value: IronSourceBannerLayout?) {
        bannerLayout = value
    }

    fun setAdInfo(value: AdInfo?) {
        adInfo = value
    }

    fun getMediationInfo(): MediationInfo? {
        return mediationInfo
    }

    /**
     * Falls back to "IronSource" when no MediationInfo is set or its net is null.
     */
    override fun getNetwork(): String {
        return mediationInfo?.net ?: "IronSource"
    }

    override fun getVersionInfo(): String {
        return IronSourceUtils.getSDKVersion()
    }

    /**
     * Null before any load and after disposal, since adInfo is cleared then.
     */
    override fun getCreativeIdentifier(): String? {
        return adInfo?.auctionId
    }

    override fun getIdentifier(): String? {
        return mediationInfo?.identifier ?: super.getIdentifier()
    }

    override fun requestAd() {
        // Cleared first, so a refused or failed request never reports the previous load's auction
        // id.
        adInfo = null
        // Example: while another agent's layout is still reachable, this request fails with delay
        // 5 instead of creating a second banner.
        if (layoutRef?.get() != null) {
            onAdFailedToLoad("Instance already used", 0, 5f)
            return
        }
        val banner = IronSource.createBanner(findActivity(), getBannerSize())
        banner.layoutParams = createLayoutParams()
        banner.setLevelPlayBannerListener(this)
        // Registered before loading starts; from here until destroyBanner runs or the layout is
        // collected, every other request is refused.
        layoutRef = WeakReference(banner)
        IronSource.loadBanner(banner)
        bannerLayout = banner
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        this.adInfo = adInfo
        onAdLoaded()
    }

    override fun onAdLoadFailed(error: IronSourceError) {
        handleLoadError(error)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        onAdClicked()
    }

    override fun onAdLeftApplication(adInfo: AdInfo) {
    }

    override fun onAdScreenDismissed(adInfo: AdInfo) {
    }

    override fun onAdScreenPresented(adInfo: AdInfo) {
    }

    /**
     * After an impression the layout is destroyed and the agent reports code 1001 with a zero
     * delay, the same pair the helper uses for error 1057.
     */
    override fun impressionComplete() {
        destroyBanner()
        onAdFailedToLoad("Impression done", 1001, 0f)
    }

    override fun disposeAd() {
        super.disposeAd()
        // destroyBanner reads view, so it must run before bannerLayout is cleared. Otherwise the
        // shared reference would stay set and block later requests until the layout is collected.
        destroyBanner()
        bannerLayout = null
        adInfo = null
    }
}
