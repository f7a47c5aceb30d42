package com.cleversolutions.adapters

import com.cleversolutions.adapters.vungle.VungleBannerAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.vungle.warren.Banners
import com.vungle.warren.Vungle

/**
 * Vungle adapter with an override only for banners.
 */
internal class VungleAdapter : MediationAdapter("Vungle") {

    override fun getAdapterVersion(): String = "6.12.0.1"

    override fun getRequiredVersion(): String = "6.12.0"

    override fun getNetworkClass() = Banners::class

    /**
     * A fixed string equal to getRequiredVersion, not read from the SDK.
     */
    override fun getVersionAndVerify(): String = "6.12.0"

    override fun initMain() {
        Vungle.init(getContextService().getContext())
        onInitialized(true, "")
    }

    // Only banners have an agent. A missing placement id reads as empty and fails at load with
    // the SDK's error.
    override fun initBanner(info: MediationInfo): MediationBannerAgent? =
        VungleBannerAgent(info.readSettings().optString("banner_Id", ""), null)

}
