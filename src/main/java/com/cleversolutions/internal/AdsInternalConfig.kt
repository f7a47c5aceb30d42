package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.MediationInfoData

/**
 * Remote settings of one manager, filled by Gson from the settings server's JSON. The waterfalls
 * Banner, Interstitial and Rewarded hold indexes into providers; bEcpm, iEcpm and rEcpm are
 * indexed like providers.
 */
@Suppress("PropertyName")
internal class AdsInternalConfig {
    /**
     * Entries may be null when the JSON list holds nulls.
     */
    var providers: Array<MediationInfoData?> = emptyArray()
    /**
     * Set by loadCached when the cache is current for this SDK version.
     */
    var actual = false
    /**
     * Field names are the JSON keys Gson matches; renaming a field drops its value.
     */
    var Banner = IntArray(0)
    var Interstitial = IntArray(0)
    var Rewarded = IntArray(0)
    /**
     * bEcpm[i] belongs to providers[i], not to Banner[i].
     */
    var bEcpm = FloatArray(0)
    var iEcpm = FloatArray(0)
    var rEcpm = FloatArray(0)
    var cancelNetLvl = 0
    // Percent; -1 keeps the current revenue share
    var revenueCommission = -1
    var applovin_app_id: String? = null
    var admob_app_id: String? = null
    var ironsource_app_id: String? = null
    var userIP: String? = null
    var userCountry: String? = null
    // ISO 3166 alpha-2 region
    var Location: String? = null
    var appName: String? = null
    var waterfallName = ""
}
