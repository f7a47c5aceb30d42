package com.cleversolutions.internal.mediation

import android.content.Context

/**
 * The manager an agent reports to: its context and the tagged request log.
 */
interface BidLogger {
    val context: Context?
    fun logInfo(message: String, verbose: Boolean = false)
    fun logWarn(message: String)
}
