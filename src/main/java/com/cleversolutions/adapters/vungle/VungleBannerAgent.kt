/*
 * Loads and renders a Vungle banner for one placement, and records the active agent per placement
 * in the shared bannerCache. onRequestMainThread refuses to load while a cached agent has not
 * completed its impression; otherwise it calls Banners.loadBanner. onAdLoad then evicts a finished
 * cached agent's banner, fetches the new VungleBanner, registers this agent and creates an empty
 * FrameLayout. The banner is attached to that layout and rendered only later in resume, guarded by
 * renderPending. Disposal destroys the banner only while this agent is still the cached one.
 */
package com.cleversolutions.adapters.vungle

import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class VungleBannerAgent(private val placement: String, private val adMarkup: String?)
    : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    private var bannerLayout: FrameLayout? = null
    private var banner: VungleBanner? = null
    /**
     * True from the start of fetching in onAdLoad until resume renders the banner. onError and
     * non-Vungle failures reset it, and onAdLoad keeps a fetched banner only while it is still
     * true.
     */
    private var renderPending = false
    /**
     * Read by other agents of the same placement through bannerCache. It is reset to false when a
     * new banner is stored and set to true by impressionComplete.
     */
    private val impressionDone = AtomicBoolean(false)
    /**
     * Starts as the placement id until creativeId supplies a value, which may be null.
     */
    private var creativeId: String? = placement

    override fun getCreativeIdentifier() = creativeId

    override fun getVersionInfo() =  "6.12.0"

    override fun creativeId(value: String?) {
        setCreativeId(value)
    }

    override fun requestAd() = requestMainThread()

    override fun getView() = bannerLayout

    /**
     * Reports cached only when the base class agrees and a VungleBanner instance is held.
     */
    override fun isAdCached() = super.isAdCached() && banner != null

    override fun onRequestMainThread() {
        // Check if same placement is already showed
        val cachedAgent = bannerCache[placement]?.get()
        // An uncompleted impression in the cached agent blocks the load. Code 8 reports as
        // "Instance already presenting or loading" in reportLoadError.
        if (cachedAgent != null && !cachedAgent.impressionDone.get()) {
            reportLoadError(this, VungleException(8))
            return
        }
        Banners.loadBanner(placement, adMarkup, createAdConfig(), this)
    }

    override fun resume() {
        super.resume()

        val banner = banner ?: return
        // The banner is added and rendered only once. view is the FrameLayout created in onAdLoad
        // together with the banner.
        if (renderPending) {
            val layout = view!!
            banner.setAdVisibility(true)
            layout.addView(banner)
            banner.renderAd()
            renderPending = false
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        // Only the agent currently registered for the placement clears the entry and destroys the
        // banner; a superseded agent just empties and drops its layout.
        if (bannerCache[placement]?.get() === this) {
            bannerCache[placement] = null
            (target as? VungleBanner)?.destroyAd()
        }
        view?.removeAllViews()
        setBannerLayout(null)
    }

    override fun onAdLoad(placementId: String?) {
        // Load callbacks for other placements are ignored with a warning.
        if (placementId != placement) {
            warning("Loaded wrong Ad format placement: $placementId")
            return
        }
        val cachedAgent = bannerCache[placement]?.get()
        if (cachedAgent != null) {
            // If the cached agent has completed its impression, its banner is destroyed and
            // unregistered. If it is still presenting or loaded, this load fails with code 8.
            if (cachedAgent.impressionDone.get()) {
                val oldBanner = cachedAgent.banner
                if (oldBanner == null) {
                    warning("Banner is presented but instance is null")
                } else {
                    oldBanner.destroyAd()
                }
                bannerCache[placement] = null
            } else { // Instance presenting or loaded
                reportLoadError(this, VungleException(8))
                return
            }
        }

        renderPending = true
        var newBanner: VungleBanner? = null
        try {
            // A VungleException goes through onError, which resets renderPending; any other
            // throwable resets it directly and reports code 0. In both cases newBanner stays null.
            newBanner = Banners.getBanner(placement, adMarkup, createAdConfig(), this)
        } catch (ex: VungleException) {
            onError(placement, ex)
        } catch (ex: Throwable) {
            renderPending = false
            onAdFailedToLoad(ex.toString(), 0)
        }

        if (newBanner != null && renderPending) {
            banner = newBanner
            // The SDK's lifecycle management is disabled for this banner; rendering is started
            // from resume instead.
            newBanner.disableLifeCycleManagement(true)
            // Registering this agent makes later requests for the placement check its
            // impressionDone.
            bannerCache[placement] = WeakReference(this)

            impressionDone.set(false)
            val layout = FrameLayout(context)
            layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            setBannerLayout(layout)

            onAdLoaded()
        }
    }

    override fun onError(placementId: String?, ex: VungleException?) {
        // Errors for other placements are dropped and leave renderPending unchanged.
        if (placementId == placement) {
            renderPending = false
            reportLoadError(this, ex)
        }
    }

    override fun onAdStart(placementId: String?) {
    }

    override fun onAdViewed(placementId: String?) {
    }

    override fun onAdEnd(placementId: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {
    }

    override fun onAdEnd(placementId: String?) {
    }

    override fun onAdClick(placementId: String?) {
        if (placementId == placement) {
            onAdClicked()
        }
    }

    override fun onAdRewarded(placementId: String?) {
    }

    override fun onAdLeftApplication(placementId: String?) {
    }

    override fun impressionComplete() {
        impressionDone.set(true)
    }

    fun setCreativeId(creativeId: String?) {
        this.creativeId = creativeId
    }

    fun setBannerLayout(bannerLayout: FrameLayout?) {
        this.bannerLayout = bannerLayout
    }

    private fun createAdConfig(): BannerAdConfig {
        // Size ids 0, 1 and 2 select BANNER, BANNER_LEADERBOARD and VUNGLE_MREC; any other id
        // falls back to BANNER_SHORT.
        val size = when (getSizeId()) {
            0 -> AdConfig.AdSize.BANNER
            1 -> AdConfig.AdSize.BANNER_LEADERBOARD
            2 -> AdConfig.AdSize.VUNGLE_MREC
            else -> AdConfig.AdSize.BANNER_SHORT
        }
        return BannerAdConfig(size)
    }
}
