package com.cleversolutions.targetad

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * Cross-promo banner: a placeholder image and the house ad's title; a tap opens the destination.
 */
internal class TargetBannerAgent(info: MediationInfo, private val refreshable: Boolean) :
    MediationBannerAgent() {

    val content = TargetAdController.readContent(info)
    private var bannerView: LinearLayout? = null

    override fun getView() = bannerView

    override fun getRefreshable() = refreshable

    override fun getVersionInfo() = TargetAdController.VERSION

    override fun getCreativeIdentifier() = content.url

    override fun requestAd() {
        if (TargetAdController.isStarted()) requestMainThread()
        else onAdFailedToLoad("Not initialized", 0)
    }

    override fun onRequestMainThread() {
        val context = context
        val height = size.heightPixels(context)
        bannerView = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(size.widthPixels(context), height)
            addView(ImageView(context).apply {
                setImageDrawable(ColorDrawable(Color.LTGRAY))
            }, LinearLayout.LayoutParams(height, height))
            addView(TextView(context).apply {
                text = content.title
                textSize = if (TargetAdController.isTabletMode()) 24f else 16f
                setPadding(height / 4, 0, 0, 0)
            })
            setOnClickListener {
                onAdClicked()
                TargetAdController.openDestination(it.context, content)
            }
        }
        onAdLoaded()
    }

    override fun disposeAd() {
        super.disposeAd()
        bannerView = null
    }
}
