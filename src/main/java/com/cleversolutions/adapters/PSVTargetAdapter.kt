/*
 * Sets up the shared TargetAdController singleton with debug, demo mode, the context service and a
 * tablet flag, then starts it. Init success is reported synchronously right after start. The
 * controller must be configured before start, because the tablet flag is derived from the current
 * screen configuration. Interstitial and rewarded agents share one fullscreen agent type, told
 * apart by AdType.
 */
package com.cleversolutions.adapters

import android.content.res.Configuration
import android.util.DisplayMetrics
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.targetad.TargetAdController
import com.cleversolutions.targetad.TargetBannerAgent
import com.cleversolutions.targetad.TargetFullscreenAgent
import com.cleversolutions.targetad.views.InterstitialAdActivity

internal class PSVTargetAdapter : MediationAdapter("PSVTarget") {

    override fun getAdapterVersion(): String = "2.9.2-rc1"

    override fun getRequiredVersion(): String = ""

    override fun getNetworkClass() = InterstitialAdActivity::class

    override fun getVersionAndVerify(): String {
        return TargetAdController.VERSION
    }

    override fun initMain() {
        onDebugModeChanged(getSettings().getDebugMode())

        val controller = TargetAdController
        controller.setDemoMode(isDemoAdMode())
        controller.setContext(getContextService())

        val resources = getContextService().getContext().resources
        val displayMetrics = resources.displayMetrics
        // Masking screenLayout leaves only the screen size class and drops the other layout bits.
        val screenSize = (resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK)
        val densityDpi = displayMetrics.densityDpi
        // Tablet mode only for extra large screens with one of the common densities
        val isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE &&
                (densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
                        densityDpi == DisplayMetrics.DENSITY_HIGH ||
                        densityDpi == DisplayMetrics.DENSITY_TV ||
                        densityDpi == DisplayMetrics.DENSITY_XHIGH)
        // Example: an xlarge screen at 320 dpi (DENSITY_XHIGH) gives tablet mode, while the same
        // screen at 480 dpi does not.
        controller.setTabletMode(isTablet)
        controller.start()

        // Success is reported without waiting for any callback from the controller.
        onInitialized(true, "")
    }

    override fun onDebugModeChanged(isDebugMode: Boolean) {
        TargetAdController.setDebugMode(isDebugMode)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent? {
        return TargetFullscreenAgent(info, AdType.Interstitial)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent? {
        return TargetFullscreenAgent(info, AdType.Rewarded)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent? {
        return TargetBannerAgent(info, true)
    }

}
