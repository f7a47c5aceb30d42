package com.cleversolutions.lastpagead

import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.WaterfallRequest

/**
 * Fullscreen ad of the app's last page ad content, shown when the waterfall has no ad: a
 * full-screen dialog over the activity; a rewarded one completes on close.
 */
internal class LastPageAdWrapper(
    private val content: LastPageAdContent,
    waterfall: WaterfallRequest
) : MediationAgent() {

    init {
        initManager(waterfall.adType, waterfall, 0.0, MediationInfoData("LastPage"))
    }

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd() {
        val activity = findActivity()
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val page = createLastPageView(activity, content) { onAdClicked() }
        page.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setContentView(page, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT))
        dialog.setOnDismissListener {
            onAdCompleted()
            onAdClosed()
        }
        dialog.show()
        onAdShown()
    }
}
