package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.mediation.MediationManager
import kotlin.math.rint

class AdStatusSnapshot(ad: AdStatusHandler) : AdStatusHandler {

    override val adType = ad.adType
    override val network = ad.network
    override val priceAccuracy = ad.priceAccuracy
    /**
     * With priceAccuracy 2 the cpm is 0. Otherwise it is scaled by revenueShare and rounded to
     * three decimals. For example, 1.23456 × 0.8 = 0.987648, which becomes 0.988.
     */
    override val cpm = if (ad.priceAccuracy == 2) 0.0 else rint(
        ad.cpm * MediationManager.revenueShare * 1000.0
    ) / 1000.0
    override val versionInfo = ad.versionInfo
    override val identifier = ad.identifier
    /**
     * An agent that throws while reading the creative ID yields null instead of failing the
     * snapshot.
     */
    override val creativeIdentifier = try {
        ad.creativeIdentifier
    } catch (e: Throwable) {
        DebugLogger.e("[${ad.network}] Get creative ID failed", e)
        null
    }
    override val status = ""
    override val error = ""

    override fun isAdCached() = true
    override fun toggleIgnoreMode() = Unit
}
