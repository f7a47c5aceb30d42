/*
 * Runs an InMobi bid for one ad slot. bid() builds a banner agent for type 1 and an interstitial
 * agent for any other type, attaches it to the unit, then asks it on the main handler to start
 * bidding. The agent reports back through onAdResponse or onAdRequestStatus. Both ignore agents
 * that are no longer attached and post the result to handleBidResult, which either prices the bid
 * or reports a BiddingError. The demand source name starts as "InMobi" and is replaced by the
 * source named in each successful bid.
 */
package com.cleversolutions.adapters.inmobi

import android.content.Context
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode

internal class InMobiBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val placementId: Long
) : BiddingUnit(type, data) {

    private var demandSource = "InMobi"

    fun setDemandSource(name: String) {
        demandSource = name
    }

    /**
     * With ad info, takes the source name from the bid info key "adSourceName" (or "InMobi" if it
     * is missing), wraps getBid() in a BidResponse, starts the expiry timer and only then signals
     * success. Null info maps the status to an error through InMobiUtils.toBiddingError.
     */
    private fun handleBidResult(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        info?.also {
            demandSource = it.bidInfo.optString("adSourceName", "InMobi")
            bid = BidResponse(it.getBid())
            setExpiredDelay()
            onRequestSuccess()
        } ?: onBidRequestFailed(InMobiUtils.toBiddingError(status))
    }

    override fun getDemandSource() = demandSource

    /**
     * Returns the agent that bid() attached, so it throws if called before any bid.
     */
    override fun initAgent(): MediationAgent = agent!!

    override fun bid(request: BidRequest) {
        val agent: MediationAgent = if (type == 1) {
            InMobiBannerAgent(placementId, this)
        } else InMobiInterstitialAgent(placementId, this)
        // Must come before startBidding, because the main-thread block reads this.agent and the
        // callbacks compare incoming agents against it.
        initAgentOnBidRequest(agent)
        val context = request.getContext()
        CASHandler.main {
            try {
                // Uses the agent currently attached to this unit
                (this.agent as BiddingAgentStarter).startBidding(context, this)
            } catch (e: Throwable) {
                // The failure is posted to the handler rather than reported inside the main block,
                // matching the path that successful results take.
                CASHandler.post {
                    onBidRequestFailed(BiddingError(0, e.toString(), null))
                }
            }
        }
    }

    fun onAdResponse(agent: MediationAgent, info: AdMetaInfo) {
        // Drops responses from agents replaced by a later bid().
        if (this.agent != agent) return
        postBidResult(info, InMobiAdRequestStatus(StatusCode.NO_ERROR))
    }

    fun onAdRequestStatus(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (this.agent != agent) return
        postBidResult(null, status)
    }

    private fun postBidResult(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        CASHandler.post { handleBidResult(info, status) }
    }

    /**
     * Any agent built in bid() must implement this, or the cast in bid() throws and the bid is
     * reported as failed with code 0.
     */
    interface BiddingAgentStarter {
        fun startBidding(context: Context, unit: InMobiBiddingUnit)
    }
}
