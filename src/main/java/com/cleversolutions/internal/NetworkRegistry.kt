package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.android.CAS

/**
 * The privacy state the networks are started with, taken from CAS.settings.
 */
internal object NetworkRegistry {
    private var trackingState = 0

    /**
     * Ad tracking is limited (1) for a child audience, a denied consent or an opt-out of sale.
     */
    fun register(context: Context) {
        val settings = CAS.settings
        trackingState = if (settings.taggedAudience == 1 || settings.userConsent == 2
            || settings.ccpaStatus == 1) 1 else 0
        DebugLogger.d("Privacy: audience ${settings.taggedAudience}, consent ${settings.userConsent}, " +
                "CCPA ${settings.ccpaStatus}")
    }

    /** The app may change its privacy settings while the remote settings load. */
    fun applyConfig(context: Context, config: AdsInternalConfig) {
        register(context)
    }

    fun getTrackingState() = trackingState
}
