package com.cleversolutions.ads

/**
 * Result of a manager initialization: error is null on success.
 */
class InitialConfiguration(val error: String?, val manager: MediationManager)
