package com.cleversolutions.ads

/**
 * Former init listener; InitializationListener replaces it.
 */
interface OnInitializationListener {
    /**
     * success gives the result, and error carries the failure text when there is one.
     */
    fun onInitialization(success: Boolean, error: String?)
}
