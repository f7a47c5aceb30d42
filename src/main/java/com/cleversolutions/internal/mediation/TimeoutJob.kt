package com.cleversolutions.internal.mediation

import android.os.Handler
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.ConfigProvider
import java.lang.ref.WeakReference

internal open class TimeoutJob : CASJob {

    override var handler: Handler? = null

    private var unitRef: WeakReference<RequestState>? = null

    /**
     * The request is marked begun before the timeout is posted, so a timeout always finds a
     * started request.
     */
    open fun schedule(unit: RequestState, timeoutDivisor: Long) {
        // The unit is held first, so a result that arrives during beginRequest cancels this job.
        unitRef = WeakReference(unit)
        unit.beginRequest()
        // The posted delay is the configured request timeout divided by timeoutDivisor, which
        // must be nonzero.
        CASHandler.post(ConfigProvider.getRequestTimeout() / timeoutDivisor, this)
    }

    fun isOwnedBy(unit: RequestState): Boolean {
        // With no live unit the job claims ownership of any unit.
        val currUnit = unitRef?.get() ?: return true
        return currUnit == unit
    }

    override val isActive: Boolean
        get() = unitRef?.get() != null

    override fun run() {
        // Clearing the handler first keeps a later cancel from removing an already finished
        // callback.
        handler = null
        unitRef?.get()?.onRequestTimeout()
        unitRef = null
    }

    override fun cancel() {
        unitRef = null
        handler?.removeCallbacks(this)
        handler = null
    }
}
