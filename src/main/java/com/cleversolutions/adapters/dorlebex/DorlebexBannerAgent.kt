package com.cleversolutions.adapters.dorlebex

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.BannerPosition
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.DorlebexBannerView

/**
 * Dorlebex banner agent; all SDK view work runs on the main thread. After two consecutive failed
 * loads it disposes the view and backs off for 560 seconds.
 */
class DorlebexBannerAgent : MediationBannerAgent(), DorlebexBannerListener {

    private var bannerView: DorlebexBannerView? = null
    private var sessionFailures = 0
    private var loadPending = false

    override fun getView() = bannerView

    override fun getVersionInfo() = DorlebexSDK.getSDKVersion()

    override fun requestAd() {
        requestMainThread()
    }

    /**
     * Detach the listener before tearing down the view so no callbacks reach this agent afterward.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)

        if (target is DorlebexBannerView) {
            target.setDorlebexBannerListener(null)
            target.release()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun onRequestMainThread() {
        val context = context
        val view = DorlebexBannerView(context)
        // Falls back to the context service activity when the context is not an Activity.
        view.setActivity(context as? Activity ?: contextService.activityOrNull)
        view.setBannerPosition(BannerPosition.BOTTOM_CENTER)
        view.setDorlebexBannerListener(this)
        view.prepare()
        bannerView = view

        // loadPending stops the failure callbacks from reporting more than once per request.
        loadPending = true
        // If cached complete immediately
        if (view.isLoaded())
            onAdLoaded()
        else
            view.load()
    }

    //###############################################
    //###         BANNER VIEW CALLBACKS           ###
    //###############################################

    override fun onBannerReady() {
        // A success resets the failure streak and ends the request, so later failures are not
        // reported for the loaded banner.
        sessionFailures = 0
        loadPending = false
        val banner = view
        if (banner == null) {
            onAdFailedToLoad("Ad loaded but view is null", 0, 120f)
            return
        }
        val context = context
        banner.setActivity(context as? Activity ?: contextService.activityOrNull)
        banner.setLayoutParams(
            ViewGroup.LayoutParams(
                AdSize.BANNER.widthPixels(context),
                AdSize.BANNER.heightPixels(context)
            )
        )
        banner.setBackgroundColor(Color.TRANSPARENT)

        // Immediately activate banner view
        banner.show()

        onAdLoaded()
    }

    override fun onBannerError(error: String) {
        if (loadPending) {
            loadPending = false
            // The first failure reports a normal error; the second in a row (sessionFailures
            // reaching 2) drops the view instead.
            if (++sessionFailures < 2)
                onAdFailedToLoad(error, 0)
            else {
                // Too many failures: drop the view and skip this session
                disposeAd()
                // Reset after disposing so the next session starts counting from zero.
                sessionFailures = 0
                onAdFailedToLoad("Session ignored", 0, 560f)
            }
        }
    }

    override fun onBannerNoOffers() {
        if (loadPending) {
            loadPending = false
            onAdFailedToLoad("No Fill", 3)
        }
    }

    override fun onBannerClose() {
        warning("Banner closed callback")
    }
}
