/*
 * Gates requests for one source through a status code and a retry time. 0 means ready, 2 means a
 * request has started and 4 means timed out. isRequestAllowed passes only below 4 and once the
 * retry time has passed. Failures with a negative delay back off, each time growing the interval
 * by a fifth up to 300000 ms.
 */
package com.cleversolutions.internal.mediation

import androidx.annotation.CallSuper
import com.cleversolutions.internal.ConfigProvider

abstract class RequestState {


    private var status = 0 // 0 - Ready for request
    // 2 - Request started
    // 4 - Timeout
    private var retryAt: Long = 0
    /**
     * Per-instance back-off. None of the shown methods ever reduces it.
     */
    private var retryDelay = ConfigProvider.retryDelay

    val currStatus: Int
        get() = status

    /**
     * Right after beginRequest this is the time elapsed since the request started. After a failure
     * retryAt is in the future, so the value is negative until that time passes.
     */
    val lastResponseTime: Long
        get() = if (retryAt > 0) System.currentTimeMillis() - retryAt else 0

    @CallSuper
    open fun isRequestAllowed(): Boolean {
        return status < 4 && retryAt < System.currentTimeMillis()
    }

    @CallSuper
    open fun beginRequest() {
        status = 2
        retryAt = System.currentTimeMillis()
    }

    @CallSuper
    open fun onRequestFailed(delay: Long, newStatus: Int) {
        // With a starting retryDelay of 10000, the first failure waits 10000 ms, the next 12000
        // and the next 14400.
        if (delay < 0) { // Update retry time
            status = newStatus
            retryAt = System.currentTimeMillis() + retryDelay
            this.retryDelay = (retryDelay + retryDelay / 5)
                .coerceAtMost(300000L)
        } else if (delay > 0) { // Retry after the given delay
            status = newStatus
            retryAt = System.currentTimeMillis() + delay
        } else { // Non blocked retries
            status = 0
            retryAt = 0
        }
    }

    @CallSuper
    open fun onRequestSuccess() {
        // Only the status is reset. retryAt and retryDelay keep their values.
        status = 0
    }

    @CallSuper
    open fun onRequestTimeout() {
        // Status 4 blocks isRequestAllowed until setCurrStatus or onRequestFailed sets a lower
        // status.
        status = 4
    }

    fun setCurrStatus(newStatus: Int) {
        status = newStatus
    }
}
