/*
 * Runs an IronSource bid and prices the result. bid() builds an agent for the ad type, attaches it
 * and has it report loads back to this unit. onLoaded then names the real demand network, works
 * out a CPM and attaches the matching connected mediation before completing the bid.
 * tryConnectingMediation fills the list of mediations that onLoaded matches against.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import java.util.Locale

internal class IronSourceBiddingUnit(type: Int, data: MediationInfo) : BiddingUnit(type, data) {

    private var demandSource = "IronSource"
    /**
     * Filled by tryConnectingMediation and searched by network name in onLoaded.
     */
    private val connectedMediations = ArrayList<MediationInfo>(8)

    fun setDemandSource(name: String) {
        demandSource = name
    }

    override fun getDemandSource() = demandSource

    override fun initAgent(): MediationAgent = agent!!

    /**
     * Accepts "is" or any name containing "iron" (for example "ironsource"). The match is
     * case-sensitive. Duplicates are added again.
     */
    override fun tryConnectingMediation(mediation: String, data: MediationInfo): Boolean {
        return if (mediation == "is" || mediation.contains("iron")) {
            connectedMediations.add(data)
            true
        } else false
    }

    /**
     * Cached only while both the bid is cached and the attached agent still holds an ad.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && agent?.isAdCached() == true
    }

    /**
     * Resets the source name so a previous bid's network does not carry over. Types other than 1,
     * 2 and 4 throw NotImplementedError.
     */
    override fun bid(request: BidRequest) {
        setDemandSource("IronSource")
        val agent: MediationAgent = when (type) {
            1 -> IronSourceBiddingBannerAgent()
            2 -> IronSourceInterstitialAdapter()
            4 -> IronSourceRewardedAdapter()
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        // Routes the agent's load result to this unit's onLoaded.
        setSelfLoadListenerFor(agent)
        agent.beginRequest()
    }

    override fun onLoaded(agent: MediationAgent) {
        if (this.agent != agent) return
        val info = (agent as? IronSourceAdData)?.getAdInfo()
        if (info == null) {
            // Without ad info the bid cannot be priced, so it fails
            onBidRequestFailed(BiddingError(0, "Loaded but ad info is null", null))
            return
        }
        // Lowercased for matching, so "Meta" becomes "meta" and then "Facebook". Unlisted networks
        // count as IronSource.
        val rawNetwork = info.adNetwork.lowercase(Locale.ENGLISH)
        val network = when (rawNetwork) {
            "superawesome" -> "SuperAwesome"
            "inmobi" -> "InMobi"
            "meta", "facebook" -> "Facebook"
            "mytarget" -> "myTarget"
            "tapjoy" -> "Tapjoy"
            "adcolony" -> "AdColony"
            "vungle" -> "Vungle"
            "pangle" -> "Pangle"
            "mintegral" -> "Mintegral"
            else -> "IronSource"
        }
        setDemandSource(network)
        val price = info.revenue
        val cpmFor1000 : Double
        // Revenue is per impression, so 0.0025 gives a CPM of 2.5 with accuracy 1. Without
        // revenue, accuracy is 2 and the CPM comes from Facebook's configured eCPM for Facebook or
        // Audience networks, from the last positive price, or else falls back to 0.001.
        if (price > .0) {
            priceAccuracy = 1
            cpmFor1000 = price * 1000
        } else {
            agent.warning("Loaded with unknown price from $demandSource with encrypted CPM ${info.encryptedCPM}")
            priceAccuracy = 2
            cpmFor1000 = if (demandSource == "Facebook" || rawNetwork.contains("facebook", true) ||
                rawNetwork.contains("audience", true)
            ) {
                findNetworkECPM("Facebook", type)
            } else if (lastPrice > .0) lastPrice else 0.001
        }
        // Attach the connected mediation info that matches the resolved network
        val mediationInfo = connectedMediations.firstOrNull { it.net == demandSource }
        (agent as? IronSourceAdData)?.setMediationInfo(mediationInfo)
        // The bid and expiry are set before super.onLoaded so the load is reported with its price.
        bid = BidResponse(cpmFor1000)
        setExpiredDelay()
        super.onLoaded(agent)
    }
}
