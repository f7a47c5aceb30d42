/*
 * Wraps an InMobiBanner in a FrameLayout container that serves as the mediation banner view.
 * createBanner builds the banner lazily and destroys any earlier one, and later requests reuse it.
 * With a bidding unit, startBidding preloads and onRequestMainThread loads through the preload
 * manager, and fetch callbacks go to the bidding unit; without one, the banner loads directly.
 * Load, failure and click callbacks from the shared listener feed the base agent.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk

internal class InMobiBannerAgent(
    private val placementId: Long,
    biddingUnit: InMobiBiddingUnit?
) : MediationBannerAgent(), InMobiBiddingUnit.BiddingAgentStarter {

    /**
     * One listener serves every banner this agent creates; its bidding field picks the preload
     * path or the direct load path.
     */
    private val listener = BannerEventListener(biddingUnit)

    private var bannerContainer: FrameLayout? = null
    private var banner: InMobiBanner? = null
    override fun getView(): FrameLayout? = bannerContainer

    override fun disposeAd() {
        super.disposeAd()
        // Only the InMobiBanner is destroyed on the main thread; the container reference is just
        // dropped.
        destroyMainThread(banner)
        bannerContainer = null
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InMobiBanner) target.destroy()
    }

    private var creativeId: String? = null
    override fun getCreativeIdentifier(): String? = creativeId

    override fun getVersionInfo(): String = InMobiSdk.getVersion()

    override fun onRequestMainThread() {
        // Reuses a banner already built by startBidding, so the preloaded ad is the one that gets
        // loaded.
        val banner = this.banner ?: createBanner(findActivity())

        if (listener.bidding != null)
            banner.preloadManager.load()
        else
            banner.load(findActivity())
    }

    override fun requestAd() = requestMainThread()

    fun setBannerContainer(container: FrameLayout?) {
        bannerContainer = container
    }

    fun setCreativeId(id: String?) {
        creativeId = id
    }

    /**
     * Used by both the request and bidding paths; an error while destroying the old banner is
     * logged as a warning and doesn't stop creation of the new one.
     */
    fun createBanner(activity: Activity): InMobiBanner {
        try {
            this.banner?.destroy()
        } catch (ex: Throwable) {
            warning("Destroy error: $ex")
        }

        // Create new banner
        val banner = InMobiBanner(activity, placementId)
        banner.setEnableAutoRefresh(false)
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        banner.setListener(listener)
        // Extras carry the COPPA parameters InMobiUtils builds for this agent.
        banner.setExtras(InMobiUtils.getCoppaParams(this))

        // Compute size
        val layoutParams = createLayoutParams()
        banner.layoutParams = layoutParams

        // Create container with new layout params
        val container = FrameLayout(activity.applicationContext)
        // The container gets the same size as the banner, copied into RelativeLayout params.
        container.layoutParams = RelativeLayout.LayoutParams(layoutParams)
        container.addView(banner)

        // Save Views
        this.banner = banner
        setBannerContainer(container)
        return banner
    }

    override fun startBidding(context: Context, bidding: InMobiBiddingUnit) {
        (banner ?: createBanner(findActivity())).preloadManager.preload()
    }

    private inner class BannerEventListener(val bidding: InMobiBiddingUnit?) : BannerAdEventListener() {

        override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
            setCreativeId(info.creativeID)
            onAdLoaded()
        }

        override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            // Fetch callbacks only reach a bidding unit; without one they are ignored.
            bidding?.onAdRequestStatus(this@InMobiBannerAgent, status)
        }

        override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            // The InMobi status is mapped to a message and code before the failure is reported.
            val error = InMobiUtils.toBiddingError(status)
            onAdFailedToLoad(error.message, error.code)
        }

        override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
            bidding?.onAdResponse(this@InMobiBannerAgent, info)
        }

        override fun onAdClicked(banner: InMobiBanner, params: Map<Any, Any>) {
            onAdClicked()
        }
    }
}
