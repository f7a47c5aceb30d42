/*
 * Copies an ad's status fields once at construction, so later reads return those copies instead of
 * asking the live agent; the snapshot always reports the ad as cached and ignores
 * toggleIgnoreMode.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.mediation.MediationGlobals
import java.lang.Math.rint

class AdStatusSnapshot(ad: AdStatusHandler) : AdStatusHandler {

    private val adType = ad.adType
    private val network = ad.network
    private val priceAccuracy = ad.priceAccuracy
    /**
     * CPM is scaled by the global revenue share and rounded to three decimals, e.g. 1.23456 with a
     * share of 0.5 gives rint(617.28) / 1000 = 0.617; a priceAccuracy of 2 reports 0.0.
     */
    private val cpm = if (ad.priceAccuracy == 2) 0.0 else rint(
        ad.cpm * MediationGlobals.revenueShare * 1000.0
    ) / 1000.0
    private val versionInfo = ad.versionInfo
    private val identifier = ad.identifier
    /**
     * A failing creative ID lookup is logged and yields null rather than breaking the snapshot.
     */
    private val creativeIdentifier = try {
        ad.creativeIdentifier
    } catch (e: Throwable) {
        DebugLogger.e("[${ad.network}] Get creative ID failed", e)
        null
    }
    private val status = ""
    private val error = ""

    override fun getAdType() = adType
    override fun getNetwork() = network
    override fun getPriceAccuracy() = priceAccuracy
    override fun getCpm() = cpm
    override fun getVersionInfo() = versionInfo
    override fun getIdentifier() = identifier
    override fun getCreativeIdentifier() = creativeIdentifier
    override fun getStatus() = status
    override fun getError() = error

    override fun isAdCached() = true
    override fun toggleIgnoreMode() = Unit
}
