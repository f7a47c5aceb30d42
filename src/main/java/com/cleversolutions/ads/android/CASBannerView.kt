package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.internal.AdContainer

/**
 * Banner view of the global manager, usable in a layout and from code. It reports its banner's
 * events to the [AdViewListener].
 */
class CASBannerView : AdContainer {

    /**
     * Null until setAdListener; events before that are dropped.
     */
    private var listener: AdViewListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Passing null stops delivery of later events.
     */
    fun setAdListener(listener: AdViewListener?) {
        this.listener = listener
    }

    /**
     * Each event passes this view, so one listener can serve several banners.
     */
    override fun onAdLoaded() {
        listener?.onAdViewLoaded(this)
    }

    override fun onAdFailed(error: AdError) {
        listener?.onAdViewFailed(this, error)
    }

    override fun onAdPresented(info: AdStatusHandler) {
        listener?.onAdViewPresented(this, info)
    }

    override fun onAdClicked() {
        listener?.onAdViewClicked(this)
    }
}
