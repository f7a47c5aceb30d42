/*
 * Receives a win notice's outcome: the parsed response or an error.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

interface BiddingResponseListener {
    fun onBidRequestFailed(error: BiddingError)
    fun onBidResponse(response: JSONObject)
}
