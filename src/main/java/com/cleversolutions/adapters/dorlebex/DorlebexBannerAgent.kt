package com.cleversolutions.adapters.dorlebex

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.c

/**
 * Dorlebex banner agent; all SDK view work runs on the main thread. After two consecutive failed
 * loads it disposes the view and backs off for 560 seconds.
 */
class DorlebexBannerAgent : MediationBannerAgent(), com.dorlebex.sdk.api.ui_views.dorlebex_banner.a {

    private var bannerView: c? = null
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

        if (target is c) {
            target.setDorlebexBannerListener(null)
            target.c()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun onRequestMainThread() {
        val context = context
        val view = com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.c(context)
        // Falls back to the context service activity when the context is not an Activity.
        view.setActivity(context as? Activity ?: contextService.activityOrNull)
        view.setBannerPosition(com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.a.BOTTOM_CENTER)
        view.setDorlebexBannerListener(this)
        view.k()
        bannerView = view

        // loadPending stops the failure callbacks from reporting more than once per request.
        loadPending = true
        // If cached complete immediately
        if (view.e())
            onAdLoaded()
        else
            view.g()
    }

    //###############################################
    //###         BANNER VIEW CALLBACKS           ###
    //###############################################

    override fun b() {
        // A success resets the failure streak.
        sessionFailures = 0
        val banner = view
        if (banner == null) {
            onAdFailedToLoad("Ad loaded but view is null", 0, 120f)
            return
        }
        val context = context
        banner.setActivity(context as? Activity)
        banner.setLayoutParams(
            ViewGroup.LayoutParams(
                AdSize.BANNER.widthPixels(context),
                AdSize.BANNER.heightPixels(context)
            )
        )
        banner.setBackgroundColor(Color.TRANSPARENT)

        // Immediately activate banner view
        banner.l()

        onAdLoaded()
    }

    override fun a(error: String) {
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

    override fun a() {
        if (loadPending) {
            loadPending = false
            onAdFailedToLoad("No Fill", 3)
        }
    }

    override fun c() {
        warning("Banner closed callback")
    }
}
