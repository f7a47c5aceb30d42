package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.bidding.NetworkBiddingUnit
import org.json.JSONObject

/**
 * The settings JSON of one network entry; empty settings read as an empty object.
 */
class MediationSettings(settings: String) : JSONObject(settings.ifEmpty { "{}" }) {

    /**
     * A placeholder unit for a network that bids through another mediation, named by the
     * "mediation" setting; null when the setting is empty.
     */
    fun crossMediation(info: MediationInfo): BiddingUnit? {
        // A missing key reads as an empty string here, so it also returns null.
        val mediation = optString("mediation")
        if (mediation.isEmpty()) return null
        // A new unit is built on each call; nothing is cached on the settings.
        return NetworkBiddingUnit(0, info, mediation)
    }
}
