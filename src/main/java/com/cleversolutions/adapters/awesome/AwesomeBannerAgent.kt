/*
 * Wraps a SuperAwesome banner view as a mediation banner: requestAd builds an SABannerAd sized
 * from the agent's size and starts loading it, and SDK events for this placement become loaded,
 * failed or clicked reports. Playback is deferred, since requestAd only sets playPending and the
 * next resume call plays the view once. Disposal and load failure both close the view on the main
 * thread and clear the held reference.
 */
package com.cleversolutions.adapters.awesome

import android.view.ViewGroup
import com.cleversolutions.ads.mediation.MediationBannerAgent
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVersion

internal class AwesomeBannerAgent(
    private val placementId: Int
) : MediationBannerAgent(), SAInterface {

    private var ad: SABannerAd? = null
    override fun getView(): SABannerAd? = ad
    private var playPending = false

    fun setAd(ad: SABannerAd?) {
        this.ad = ad
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        setAd(null)
    }

    override fun getCreativeIdentifier(): String = placementId.toString()

    override fun getVersionInfo(): String = SAVersion.getSDKVersion(null)

    /**
     * Cached only while the base class agrees and the view still reports an available ad; with no
     * view this is false.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && view?.hasAdAvailable() == true

    override fun onAdFailedToLoad(message: String?, code: Int, delay: Float) {
        destroyMainThread(view)
        setAd(null)
        // Base failure handling runs after the view is closed and cleared, so anything it triggers
        // sees no view.
        super.onAdFailedToLoad(message, code, delay)
    }

    /**
     * Receives the objects passed to destroyMainThread; only SABannerAd targets are closed.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is SABannerAd) {
            target.close()
        }
    }

    override fun onEvent(id: Int, event: SAEvent?) {
        // Events whose id differs from placementId are ignored.
        if (placementId != id)
            return
        when (event) {
            SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
            SAEvent.adEmpty -> onAdFailedToLoad("No Fill", 3)
            SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed", 0)
            // A show failure goes through the load-failure path, which also closes and clears the
            // view.
            SAEvent.adFailedToShow -> onAdFailedToLoad("Internal", 0)
            SAEvent.adClicked -> onAdClicked()
            else -> {}
        }
    }

    override fun requestAd() {
        val activity = findActivity()
        val banner = SABannerAd(activity)
        banner.setId(SAUtils.randomNumberBetween(1000000, 1500000))
        banner.setListener(this)
        if (isDemo)
            banner.setTestMode(true)
        banner.setColorTransparent()
        // Width and height come from the agent's size, converted to pixels for this activity.
        banner.layoutParams = ViewGroup.LayoutParams(size.widthPixels(activity),
            size.heightPixels(activity))

        banner.load(placementId)
        // The view is stored before any resume, so resume can find it; playPending makes the next
        // resume play it exactly once.
        setAd(banner)
        playPending = true
    }

    override fun resume() {
        super.resume()
        if (playPending) {
            playPending = false
            view?.play(findActivity())
        }
    }
}
