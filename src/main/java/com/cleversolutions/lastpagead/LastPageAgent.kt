package com.cleversolutions.lastpagead

import android.content.Context
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.WaterfallRequest

/**
 * Banner of the app's last page ad content, shown while no network fills the container.
 */
internal class LastPageAgent(
    context: Context,
    page: LastPageAdContent,
    waterfall: WaterfallRequest,
    size: AdSize
) : MediationBannerAgent() {

    private val adView = createLastPageView(context, page) { onAdClicked() }

    init {
        initManager(AdType.Banner, waterfall, 0.0, MediationInfoData("LastPage"))
        setSize(size)
    }

    override fun getView(): View = adView

    override fun requestAd() {
        onAdLoaded()
    }
}
