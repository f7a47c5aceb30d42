package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Receives the load results of an agent: the waterfall, the bidding request or a bidding unit.
 */
interface LoadListener {
    fun onLoaded(agent: MediationAgent)
    fun onFailedToLoad(agent: MediationAgent)
    fun onAgentStateChanged(agent: MediationAgent)
}
