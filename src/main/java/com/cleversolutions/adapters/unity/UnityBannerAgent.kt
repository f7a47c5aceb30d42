/*
 * Adapts a Unity Ads BannerView to the mediation banner agent. requestAd defers to
 * onRequestMainThread, which builds a BannerView sized from the agent's size, stores it, sets this
 * agent as its listener and starts the load. Listener callbacks become onAdLoaded,
 * onAdFailedToLoad and onAdClicked. The stored view is shared by getView, disposeAd and the
 * failure path; the last two both pass it to destroyMainThread and then clear it.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class UnityBannerAgent(private val placement: String) : MediationBannerAgent(),
    BannerView.IListener {

    private var bannerView: BannerView? = null

    override fun getCreativeIdentifier() = placement

    override fun getVersionInfo() = UnityAds.getVersion()

    override fun requestAd() {
        requestMainThread()
    }

    override fun getView() = bannerView

    override fun onRequestMainThread() {
        val activity = findActivity()
        val bannerView = BannerView(activity, placement,
                UnityBannerSize(size.width, size.height))
        setBannerView(bannerView)
        // The listener is attached before load() so that the load outcome has a receiver.
        bannerView.listener = this
        bannerView.load()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only BannerView targets are destroyed here; any other target gets just the base
        // handling.
        if (target is BannerView) {
            target.destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        setBannerView(null)
    }

    override fun onBannerLeftApplication(view: BannerView?) {
    }

    override fun onBannerClick(view: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(view: BannerView?, errorInfo: BannerErrorInfo?) {
        destroyMainThread(getView())
        setBannerView(null)
        // A null error info and any error other than NO_FILL report code 0, while NO_FILL reports
        // code 3.
        if (errorInfo == null) {
            onAdFailedToLoad("Unknown error", 0)
        } else if (errorInfo.errorCode === BannerErrorCode.NO_FILL) {
            onAdFailedToLoad("No Fill", 3)
        } else {
            onAdFailedToLoad(errorInfo.errorMessage, 0)
        }
    }

    override fun onBannerLoaded(view: BannerView?) {
        onAdLoaded()
    }

    fun setBannerView(bannerView: BannerView?) {
        this.bannerView = bannerView
    }

}
