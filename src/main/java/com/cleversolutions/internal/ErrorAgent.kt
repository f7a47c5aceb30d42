package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Holds a waterfall slot whose agent could not be created: loadCode 5 when the adapter is
 * missing, 6 when the network's config is invalid. It never loads.
 */
internal class ErrorAgent(index: Int, loadCode: Int, message: String?) : MediationAgent() {
    init {
        this.index = index
        this.loadCode = loadCode
        this.message = message
        // The slot shows its error code as its status from the start.
        setCurrStatus(loadCode)
    }

    override fun requestAd() {
        // Every load request fails at once with the stored code and message.
        onAdFailedToLoad(message, loadCode)
    }
}
