package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * A received bid: the OpenRTB bid object with its seat, bid id and currency, or only a price
 * for networks that bid through their own SDK.
 */
class BidResponse private constructor(
    val obj: JSONObject?,
    val seatId: String,
    val bidId: String,
    val currency: String,
    /** CPM in currency. */
    val price: Double
) {
    constructor(obj: JSONObject, seatId: String, bidId: String, currency: String) :
            this(obj, seatId, bidId, currency, obj.optDouble("price", 0.0))

    /**
     * SDK bids have no object, so no win or loss notice URL is ever sent for them.
     */
    constructor(cpm: Double) : this(null, "", "", "USD", cpm)
}
