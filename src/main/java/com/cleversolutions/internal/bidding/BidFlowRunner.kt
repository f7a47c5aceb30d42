/*
 * Runs one pass of a bidding flow over the units of a BiddingRequest that it holds only by weak
 * reference, so a discarded request ends the flow. run() walks manager.units in order. It stops at
 * the first unit that is waiting on a bid, needs its network initialized, or is sent a new bid
 * request, and logs and skips the others. The flow resumes when the runner is posted again, either
 * by onMediationInitialized after network setup or by handleBidResponse or completeBid after a bid
 * ends. A single JsonBidRequest tracks the one bid in flight, and its isActive state blocks
 * overlapping passes.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationGlobals
import java.lang.ref.WeakReference

@WorkerThread
internal class BidFlowRunner(
    manager: BiddingRequest,
    context: Context
) : Runnable, MediationInitListener {
    /**
     * Public so that each unit sent a bid shares this weak reference and does not keep the request
     * alive.
     */
    val managerRef = WeakReference(manager)
    private val bidTracker = JsonBidRequest(context)
    private val logBuilder = StringBuilder()

    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // This only re-posts the runner, so the next run() starts again from the first unit.
        CASHandler.post(this)
    }

    override fun run() {
        val manager = managerRef.get() ?: return
        // When validateOrPost returns false, this pass ends after logging.
        if (!CASHandler.validateOrPost(this)) {
            manager.logInfo("Flow was postponed.", true)
            return
        }
        // Only one bid is tracked at a time, so a pass started while it is pending does nothing.
        if (bidTracker.isActive) {
            manager.logInfo("Flow is already running", true)
            return
        }
        logBuilder.apply {
            clear()
            append("Flow state")
            append('\n')
        }

        for (unit in manager.units) {
            try {
                when {
                    // Status 2 halts the whole pass, so the units after it wait for a later run.
                    unit.currStatus == 2 -> {
                        logUnitStatus(unit, "[PAUSED] Wait of bid response")
                        flushLog(manager)
                        return
                    }
                    !unit.isRequestAllowed() -> logUnitStatus(unit, "Delay has not yet passed")
                    unit.isAdCached() -> {
                        logUnitStatus(unit, "Bid already received")
                        reportCpm(unit.cpm)
                    }
                    else -> {
                        // A network with no registered adapter is skipped without a log line.
                        val adapter = MediationGlobals.getAdapter(unit.network)
                            ?: continue
                        when (adapter.state) {
                            1, 2 -> {
                                logUnitStatus(unit, "[PAUSED] Wait of initialize network")
                                flushLog(manager)
                                // Subscribing comes before initialize(), so this runner is already
                                // registered when initialization reports back.
                                adapter.subscribeOnInit(this)
                                adapter.initialize()
                                return
                            }
                            0 -> {
                                logUnitStatus(unit, "[PAUSED] Begin call bid")
                                flushLog(manager)
                                unit.manager = managerRef
                                bidTracker.requestBid(unit, manager.getInitialFloor())
                                manager.notifyControllerOfUnit(unit)
                                return
                            }
                            else -> logUnitStatus(
                                unit, "Initialization error: " +
                                        adapter.errorMessage
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                manager.logWarning(e.toString(), unit.network)
                // A unit that throws is marked failed and the controller is told, then the loop
                // goes on to the next unit instead of ending the pass.
                unit.onRequestFailed(360000L, 3)
                manager.notifyControllerOfUnit(unit)
            }
        }
        flushLog(manager)
        manager.onTaskFinished(this)
    }

    /**
     * The cpm is always reported and the flow re-posted, even for a stale response. It returns
     * true only when the response matches the tracked request; the tracker is then cancelled
     * before the re-post, so the next run is not blocked by isActive().
     */
    fun handleBidResponse(unit: BiddingUnit): Boolean {
        reportCpm(unit.cpm)
        val actual = bidTracker.isOwnedBy(unit)
        if (actual) {
            bidTracker.cancel()
        } else {
            managerRef.get()?.logMessage("Bid response is not actual", unit.network, true)
        }
        CASHandler.post(this)
        return actual
    }

    private fun logUnitStatus(unit: BiddingUnit, message: String) {
        if (MediationGlobals.isDebugMode()) {
            logBuilder.append(" - ")
                .append(unit.network)
                .append("\t: ")
                .append(message)
                .append('\n')
        }
    }

    private fun flushLog(manager: BiddingRequest) {
        if (MediationGlobals.isDebugMode()) {
            val result = logBuilder.toString()
            manager.logInfo(result, true)
            logBuilder.clear()
        }
    }

    private fun reportCpm(cpm: Double) {
        // Nothing happens if the request was collected or has no controller.
        managerRef.get()?.getController()?.applyFloor(cpm, false)
    }

    /**
     * This does the same ownership check and re-post as handleBidResponse, but does not report the
     * cpm or return a result.
     */
    fun completeBid(unit: BiddingUnit) {
        if (bidTracker.isOwnedBy(unit)) {
            bidTracker.cancel()
        } else {
            managerRef.get()?.logMessage("Bid response is not actual", unit.network, true)
        }
        CASHandler.post(this)
    }
}
