/*
 * Shared InMobi helpers: one maps an SDK request status to a BiddingError, and one builds the
 * COPPA parameter map from the agent's tagged audience setting.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode

internal object InMobiUtils {

    /**
     * Groups status codes into error codes 2, 6, or 0 (0 for any unlisted code), keeping the SDK's
     * message. A null status, or a null status code, is treated exactly like NO_FILL.
     */
    fun toBiddingError(status: InMobiAdRequestStatus?): BiddingError {
        return when (status?.statusCode) {
            StatusCode.NETWORK_UNREACHABLE,
            StatusCode.REQUEST_TIMED_OUT,
            StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
            StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
            StatusCode.REPETITIVE_LOAD,
            StatusCode.EARLY_REFRESH_REQUEST -> {
                BiddingError(2, status.message, null)
            }
            // The only branch that uses a fixed message, so it never reads status when status may
            // be null.
            null,
            StatusCode.NO_FILL -> {
                BiddingError(3, "No Fill", null)
            }
            StatusCode.REQUEST_INVALID,
            StatusCode.MISSING_REQUIRED_DEPENDENCIES,
            StatusCode.MONETIZATION_DISABLED,
            StatusCode.CONFIGURATION_ERROR -> {
                BiddingError(6, status.message, null)
            }
            else -> {
                BiddingError(0, status.message, null)
            }
        }
    }

    /**
     * Returns null when taggedAudience is 0 or reading the settings throws (the exception is
     * logged as a warning). Otherwise returns a one-entry map: 1 gives coppa "1", and any other
     * non-zero value, such as 2, gives coppa "0".
     */
    fun getCoppaParams(agent: MediationAgent) : HashMap<String, String>? {
        try {
            agent.getAdSettings().taggedAudience.apply {
                if (this != 0) {
                    return hashMapOf<String, String>().also {
                        if (this == 1) {
                            it["coppa"] = "1"
                        } else it["coppa"] = "0"
                    }
                }
            }
        } catch (e: Throwable) {
            agent.warning(e.toString())
        }
        return null
    }
}
