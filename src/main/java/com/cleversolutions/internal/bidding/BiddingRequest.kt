/*
 * Runs one bidding round for a single ad type across an array of bidding units, on behalf of a
 * weakly held AdRequestController. start() creates a BidFlowRunner and posts it to CASHandler; bid
 * results return through onBidSuccess/onBidFailed, and the runner calls onTaskFinished so the
 * controller can pick a winner. For the winner, sendWinNotice computes a clearing price, notifies
 * the unit and then loads its content with loadContent. The outcome returns as a LoadListener
 * callback: onLoaded sends loss notices and resets the controller, while onFailedToLoad marks the
 * unit failed and asks the controller to load again. loadTask and timeoutJob are the shared state
 * that decides whether a request is still in progress.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ConfigProvider
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.BidLogger
import com.cleversolutions.internal.mediation.LoadListener
import com.cleversolutions.internal.mediation.MediationGlobals
import com.cleversolutions.internal.mediation.TimeoutJob
import java.lang.ref.WeakReference
import org.json.JSONObject

internal class BiddingRequest(
    type: AdType,
    bidItems: Array<BiddingUnit>,
    weakController: WeakReference<AdRequestController>
) : BidLogger, LoadListener {

    /**
     * The ad type is fixed for the object's lifetime; the controller reference can be replaced by
     * start().
     */
    private val adType = type
    val units = bidItems
    private var controllerRef = weakController
    private var loadTask: BidFlowRunner? = null
    private var timeoutJob = TimeoutJob()
    /**
     * Floor captured once at construction; it is 0.0 if the controller was already collected.
     */
    private val initialFloor = controllerRef.get()?.getRequestFloor() ?: 0.0

    /**
     * Null when the controller or its own context reference has been collected.
     */
    override val context: Context? get() = controllerRef.get()?.getContextRef()?.get()

    /**
     * Every bid, successful or not, is reported to the controller first so its status view stays
     * current.
     */
    fun onBidSuccess(unit: BiddingUnit) {
        notifyControllerOfUnit(unit)
        if (MediationGlobals.isDebugMode()) {
            val message = "Bid success: " +
                    ConfigProvider.formatPrice(unit.cpm) + " [${unit.lastResponseTime} millis]"
            if (unit.demandSource == unit.network) {
                logMessage(message, unit.network, false)
            } else {
                logMessage(message + " from " + unit.demandSource, unit.network, false)
            }
        }

        // With a runner active the bid is handed to it; with no runner (a late response) the
        // controller raises its floor to this CPM and selects a winner directly.
        val task = loadTask
        if (task != null) {
            task.handleBidResponse(unit)
        } else {
            val controller = controllerRef.get()
            if (controller != null) {
                controller.applyFloor(unit.cpm, false)
                controller.selectWinner()
            }
        }
    }

    /**
     * Unlike a success, a failure arriving with no active runner is only logged, and no winner
     * selection is triggered.
     */
    fun onBidFailed(unit: BiddingUnit, error: BiddingError) {
        if (MediationGlobals.isDebugMode()) {
            logMessage("Bid failed: ${error.message} Code:${error.code} " +
                    "[${unit.lastResponseTime} millis]", unit.network, true)
            val response = error.response
            if (response != null && response.length() != 0) {
                logMessage(response.toString(), unit.network, true)
            }
        }
        notifyControllerOfUnit(unit)

        val task = loadTask
        if (task == null) {
            logWarn("Request task is null")
        } else {
            task.completeBid(unit)
        }
    }

    /**
     * Called when the chosen winner's content fails. The timeout is cancelled and the listener
     * detached so later callbacks from this agent do not reach the request.
     */
    override fun onFailedToLoad(agent: MediationAgent) {
        logMessage("Winner content failed to load: ${agent.getMessage()}",
            agent.getNetwork(), false)
        timeoutJob.cancel()
        agent.setLoadListener(null)

        val controller = controllerRef.get() ?: return
        val unit = findUnit(agent)
        if (unit != null) {
            // Agent status 4 takes the timeout path, and the unit is re-registered as the agent's
            // listener; any other status marks the unit failed with fixed arguments.
            if (agent.currStatus == 4) {
                // Timed out agent: the unit keeps listening to it
                agent.setLoadListener(unit)
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(360000L, 3)
            }
            controller.notifyStatus(unit)
        }
        // Whether or not the unit was found, the controller is asked to continue loading.
        controller.load()
    }

    /**
     * After the winner loads, every other cached unit gets a loss notice carrying the winner's CPM
     * and network, and then the controller's request is reset.
     */
    override fun onLoaded(agent: MediationAgent) {
        logMessage("Winner content loaded", agent.getNetwork(), false)
        timeoutJob.cancel()
        agent.setLoadListener(null)

        val controller = controllerRef.get() ?: return
        val unit = findUnit(agent)
        if (unit != null) {
            sendLossNotice(unit, AuctionNotice(102, unit.cpm, unit.network))
        }
        controller.resetRequest()
    }

    override fun logInfo(message: String, verbose: Boolean) {
        logMessage(message, null, verbose)
    }

    override fun logWarn(message: String) {
        Log.w("CAS", formatLogMessage(message, null))
    }

    fun logWarning(message: String, network: String) {
        Log.w("CAS", formatLogMessage(message, network))
    }

    /**
     * Idle means no runner is set and no content-load timeout is pending; start() only creates a
     * new runner in this state.
     */
    fun isIdle(): Boolean {
        return loadTask == null && !timeoutJob.isActive
    }

    fun getAdType() = adType

    fun getController() = controllerRef.get()

    fun getInitialFloor() = initialFloor

    /**
     * Stop requests and clear task Queue
     */
    fun reset() {
        // Cancelling the timeout first keeps a pending timeout from firing into agents that are
        // disposed below.
        timeoutJob.cancel()
        val task = loadTask
        if (task != null) {
            loadTask = null
        }
        // Each agent is disposed and fully detached (listener, manager, unit link) before the bid
        // state is cleared.
        for (bid in units) {
            val agent = bid.getAgent()
            if (agent != null) {
                agent.safeDisposeAd()
                agent.setLoadListener(null)
                agent.setManager(null)
                bid.setAgent(null)
            }
            bid.resetBid()
        }
    }

    /**
     * Rebinds to the given controller, so later callbacks report to it.
     */
    fun start(controller: AdRequestController) {
        controllerRef = WeakReference(controller)

        // Check if action are exists or create new
        if (isIdle()) {
            logInfo("Begin request", false)
            // Falls back to the tracked context when the controller's context has been collected.
            val context = controller.getContextRef().get() ?: ActivityTracker.getContext()
            loadTask = BidFlowRunner(this, context)
        } else {
            // When busy, the floor is raised to the best cached CPM instead of starting another
            // runner.
            val best = getBestCachedUnit()
            if (best != null) {
                controller.applyFloor(best.cpm, false)
            }
        }

        // The runner is posted in both branches if one exists, so a busy request posts its current
        // runner again.
        val task = loadTask
        if (task != null) {
            CASHandler.post(task)
        }
    }

    /**
     * Returns the cached unit with the highest CPM.
     */
    fun getBestCachedUnit(): BiddingUnit? {
        // Ties go to the later unit because of <=; with cached CPMs 1.5, 2.0, 2.0 the third unit
        // is returned. Null if nothing is cached.
        var best: BiddingUnit? = null
        for (unit in units) {
            if (unit.isAdCached() && (best == null || best.cpm <= unit.cpm)) {
                best = unit
            }
        }
        return best
    }

    /**
     * Returns the cached unit with the highest CPM whose agent can be shown now.
     */
    fun getReadyUnit(): BiddingUnit? {
        // Connectivity is read once for the whole scan.
        val hasConnection = CASHandler.isNetworkConnected()
        var best: BiddingUnit? = null
        for (unit in units) {
            // A unit only replaces the current best if its agent also reports a cached ad and may
            // be shown under the current connection state; otherwise it is skipped and the earlier
            // best stays.
            if (unit.isAdCached() && (best == null || best.cpm <= unit.cpm)) {
                val agent = unit.getAgent()
                if (agent != null && agent.isAdCached()) {
                    if (hasConnection || agent.isShowWithoutNetwork()) {
                        best = unit
                    } else {
                        agent.log("Ready but show are not allowed without network connection")
                    }
                }
            }
        }
        return best
    }

    /**
     * Only the runner currently held may finish the request; a stale runner is logged and ignored,
     * so no second winner selection happens.
     */
    fun onTaskFinished(task: BidFlowRunner) {
        val controller = controllerRef.get() ?: return
        if (task == loadTask) {
            loadTask = null
            controller.selectWinner()
        } else {
            logWarn("Request Task mismatch")
        }
    }

    /**
     * Reuses the unit's agent or creates one, then registers this request as the load listener so
     * onLoaded/onFailedToLoad receive the result.
     */
    private fun loadContent(unit: BiddingUnit) {
        val controller = controllerRef.get() ?: return logWarn("Load ad content called but manager detached")
        try {
            var agent = unit.getAgent()
            if (agent == null) {
                agent = unit.initAgent()
            }
            unit.initAgent(agent, this)
            agent.setLoadListener(this)
            // Agent status 2 is left alone with only a log; an already cached agent completes at
            // once through onLoaded; otherwise a load timeout is armed.
            if (agent.currStatus == 2) {
                // Content is still loading
                logMessage("Wait of Ad content loaded", unit.network, true)
            } else if (agent.isAdCached()) {
                logMessage("Ready to present Ad content", unit.network, true)
                onLoaded(agent)
            } else {
                logMessage("Begin load Ad content", unit.network, true)
                timeoutJob.schedule(agent, 5L)
            }
        } catch (ex: Throwable) {
            logWarning("Load content failed: $ex", unit.network)
            timeoutJob.cancel()
            unit.onRequestFailed(360000L, 3)
            controller.notifyStatus(unit)
            controller.load()
        }
    }

    /**
     * Matches by agent equality; null when no unit currently owns the agent.
     */
    fun findUnit(agent: MediationAgent): BiddingUnit? {
        for (unit in units) {
            if (unit.getAgent() == agent) {
                return unit
            }
        }
        return null
    }

    /**
     * Clearing price is the highest other CPM that is above the given price and below the
     * winner's. Example: winner 2.0, price 0.5, others 1.2 and 2.5 gives 1.2, since 2.5 is not
     * below the winner.
     */
    fun sendWinNotice(winner: BiddingUnit, price: Double) {
        var secondPrice = price
        for (unit in units) {
            // Highest price of the other units below the winner's
            if (unit != winner && secondPrice < unit.cpm
                && unit.cpm < winner.cpm) {
                secondPrice = unit.cpm
            }
        }
        // Example: winner 2.0 with no qualifying price gives 2.0 * 0.8 = 1.6.
        if (secondPrice < 0.0001) {
            // No usable second price: use 80% of the winning bid
            secondPrice = winner.cpm * 0.8
        }

        logMessage("Send Win notice, clearing price: $secondPrice",
            winner.network, true)
        // Content loading goes ahead whether the win notice succeeds or fails.
        winner.sendWinNotice(secondPrice, object : BiddingResponseListener {
            override fun onBidRequestFailed(error: BiddingError) {
                logWarning("Failed Win notice: ${error.message} " +
                        "Code: ${error.code}", winner.network)
                val response = error.response
                if (response != null) {
                    logMessage("Content: $response", winner.network, false)
                }
                loadContent(winner)
            }

            override fun onBidResponse(response: JSONObject) {
                logMessage("Response Win notice", winner.network, true)
                loadContent(winner)
            }
        })
    }

    fun sendLossNotice(clearingPrice: Double, net: String) {
        sendLossNotice(null, AuctionNotice(103, clearingPrice, net))
    }

    /**
     * A null winner sends the notice to every cached unit. Each unit is wrapped in its own try so
     * one throw does not stop the rest, and the log lists the networks that were notified.
     */
    private fun sendLossNotice(winner: BiddingUnit?, notice: AuctionNotice) {
        val logMessage = StringBuilder("Send Loss notice, clearing price ").append(notice.price).append(":")

        for (unit in units) {
            try {
                if (unit != winner && unit.isAdCached()) {
                    logMessage.append(" ").append(unit.network)
                    unit.sendLossNotice(notice)
                }
            } catch (ex: Throwable) {
                logWarning("Send Loss notice failed: $ex", unit.network)
            }
        }

        logInfo(logMessage.toString(), true)
    }

    override fun onAgentStateChanged(agent: MediationAgent) {
    }

    /**
     * Silently does nothing once the controller is collected.
     */
    fun notifyControllerOfUnit(unit: BiddingUnit) {
        val controller = controllerRef.get() ?: return
        controller.notifyStatus(unit)
    }

    fun releaseUnit(unit: BiddingUnit) {
        val agent = unit.getAgent()
        if (agent != null) {
            unit.initAgent(agent, this)
        }

        unit.resetBid()

        unit.setAgent(null)
    }

    /**
     * Outside debug mode nothing is written to the log; in debug mode asDebug picks verbose level,
     * otherwise debug level.
     */
    fun logMessage(message: String, network: String?, asDebug: Boolean) {
        if (MediationGlobals.isDebugMode()) {
            val msg = formatLogMessage(message, network)
            if (asDebug) {
                Log.v("CAS", msg)
            } else {
                Log.d("CAS", msg)
                MediationGlobals.settings
            }
        } else if (!asDebug) {
            MediationGlobals.settings
        }
    }

    /**
     * Example: type name "Banner" with network "X" gives "Banner Bidding | [X] msg"; with no
     * controller the prefix is "Detached". An empty network is treated like null.
     */
    private fun formatLogMessage(message: String?, network: String?): String {
        val status = controllerRef.get()?.getTypeName() ?: "Detached"
        return if (network != null && network.isNotEmpty()) {
            "$status Bidding | [$network] $message"
        } else {
            "$status Bidding | $message"
        }
    }

}
