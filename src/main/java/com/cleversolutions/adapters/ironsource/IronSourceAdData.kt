package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationInfo
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo

/**
 * Lets a bidding unit read the loaded ad's info and hand the agent the mediation info of the
 * network that served it.
 */
interface IronSourceAdData {
    /**
     * In the banner agent, null until onAdLoaded and again once a new request starts.
     */
    fun getAdInfo(): AdInfo?

    fun setMediationInfo(info: MediationInfo?)
}
