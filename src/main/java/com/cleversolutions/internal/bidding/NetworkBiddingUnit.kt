/*
 * A bidding unit for a network mediated elsewhere: it never reports a cached ad, fails every bid
 * at once with a message naming mediationNetwork, and throws if an agent is requested.
 */
package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

internal class NetworkBiddingUnit(type: Int, data: MediationInfo, val mediationNetwork: String) :
    BiddingUnit(type, data) {

    override fun initAgent(): MediationAgent {
        throw NotImplementedError()
    }

    override fun isAdCached() = false

    override fun bid(request: BidRequest) {
        onBidRequestFailed("Cross mediation: $mediationNetwork")
    }

}
