package com.cleversolutions.ads.mediation

/**
 * Told when an adapter has finished its initialization, with success or not.
 */
interface MediationInitListener {
    /**
     * Called for success and for failure alike; wrapper is the adapter that finished initializing.
     */
    fun onMediationInitialized(wrapper: MediationAdapter)
}
