package com.cleversolutions.ads

/**
 * Receives every status change of a waterfall agent or bidding unit of the manager.
 */
interface AdStatusListener {
    /**
     * Called for every change, so one listener sees all agents and units.
     */
    fun onAdStatusChanged(status: AdStatusHandler)
}
