/*
 * Walks an ordered list of network entries for one ad type, creating a mediation agent per entry
 * on demand and stopping at the first agent that processAgent accepts, then waiting for that
 * agent's load callback to continue. Each run scans from requestIndex, skips entries whose lvl is
 * below requestStep, ends the pass early when an agent's cpm is under the controller's floor, and
 * returns early while an adapter still has to initialize. At the end of a pass, advanceWaterfall
 * either lowers requestStep and starts a new pass through attachController, or asks the controller
 * to select a winner. The controller is held weakly, so callbacks stop quietly once it is gone,
 * and agentsByNet keeps one in-progress agent per network id.
 */
package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ErrorAgent
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

internal class WaterfallRequest(
    val adType: AdType,
    private val netDataList: List<MediationInfoData>,
    private var requestStep: Int,
    private var controllerRef: WeakReference<AdRequestController>
) : Runnable, MediationInitListener, LoadListener, BidLogger {

    /**
     * Slots match netDataList by index; null means no agent has been created yet for that entry.
     */
    private val agentsList = Array<MediationAgent?>(netDataList.size) { null }
    /**
     * Maps a network id to the agent currently being requested for it, so two entries of the same
     * network are not requested at the same time.
     */
    private val agentsByNet = LinkedHashMap<String, MediationAgent>()
    /**
     * Starting at the size means exhausted, so nothing is scanned until attachController resets
     * the index to 0.
     */
    private var requestIndex = agentsList.size
    private val timeoutJob = TimeoutJob()

    val agents get() = agentsList
    val controller: AdRequestController? get() = controllerRef.get()
    val netData get() = netDataList
    val isExhausted get() = requestIndex >= agentsList.size
    /**
     * requestStep only counts down, and each lower value lets entries with a smaller lvl join the
     * next pass.
     */
    val hasNextStep get() = requestStep > 0

    // Logging
    private fun buildMessage(message: String): String {
        return (controller?.getTypeName() ?: "Detached") + " Waterfall | " + message
    }

    override fun logInfo(message: String, verbose: Boolean) {
        // In debug mode, verbose text goes to Log.v without a notification, and other text goes to
        // Log.d followed by notifyLogged. Outside debug mode nothing is printed, but non-verbose
        // messages still call notifyLogged.
        if (MediationGlobals.isDebugMode()) {
            val text = buildMessage(message)
            if (verbose) {
                Log.v("CAS", text)
                return
            }
            Log.d("CAS", text)
            MediationGlobals.notifyLogged()
        } else if (!verbose) {
            MediationGlobals.notifyLogged()
        }
    }

    override fun logWarn(message: String) {
        Log.w("CAS", buildMessage(message))
    }

    /** Prints the status of every waterfall member, one char per agent. */
    private fun logWaterfall() {
        if (!MediationGlobals.isDebugMode()) return
        val controller = controller ?: return
        if (agentsList.isEmpty()) return
        val logBuilder = StringBuilder(controller.getTypeName() + " Waterfall:")
        for (agent in agentsList) {
            if (agent == null) {
                logBuilder.append(".")
                continue
            }
            // Each slot adds one character. For example, a cached agent in status 0, an empty slot
            // and an agent in status 1 print "+._".
            val statusChar = when (agent.currStatus) {
                0 -> if (agent.isAdCached()) '+' else '*'
                1, 6 -> '_'
                2 -> '~'
                3 -> '-'
                4 -> 'T'
                7, 8 -> '>'
                else -> '?'
            }
            logBuilder.append(statusChar)
        }
        Log.v("CAS", logBuilder.toString())
    }

    // Agents lifecycle
    override val context: Context? get() = controller?.getContextRef()?.get()

    /**
     * Every state change goes to the controller, and statuses 7 and 8 also call onAgentPending.
     */
    override fun onAgentStateChanged(agent: MediationAgent) {
        val controller = controllerRef.get() ?: return
        controller.notifyStatus(agent)
        if (agent.currStatus == 7 ||
            agent.currStatus == 8
        ) {
            controller.onAgentPending()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        removeAgent(agent)
        if (timeoutJob.isOwnedBy(agent)) timeoutJob.cancel()
        val controller = controllerRef.get() ?: return
        controller.applyFloor(agent.cpm, true)
        // If a pass is still running and has reached or passed the loaded agent's index, the pass
        // is cut short and advanced. For example, index 2 loading while requestIndex is 3 of 5
        // advances the pass. Index 4 loading at requestIndex 3, or any load after the pass ended,
        // resets the controller's request instead.
        val memberIndex = requestIndex
        if (memberIndex < agentsList.size && memberIndex >= agent.index) {
            markExhausted()
            advanceWaterfall(controller)
        } else controller.resetRequest()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        removeAgent(agent)
        // Only the agent the loop is waiting on resumes the run; the failures of other agents just
        // free their network slot.
        if (timeoutJob.isOwnedBy(agent)) {
            timeoutJob.cancel()
            run()
        }
    }

    private fun markExhausted() {
        requestIndex = agentsList.size
    }

    fun attachController(controller: AdRequestController) {
        controllerRef = WeakReference(controller)
        // An exhausted request starts a new pass from index 0. Otherwise the cpm of a ready agent
        // is applied again as the floor. In both cases run is posted to the handler instead of
        // being called directly.
        if (isExhausted) {
            requestIndex = 0
            logInfo("Begin request with priority " + requestStep)
        } else getReadyAgent()?.let {
            // reapply last found result
            controller.applyFloor(it.cpm, false)
        }
        CASHandler.post(this)
    }

    /**
     * Returns the first value in list order that is strictly below prev, taken from created agents
     * not in status 3, or from the positive configured eCPM of empty slots. For example, with prev
     * 2.0, slot 0 at cpm 3.0 and an empty slot 1 configured at 1.5, the result is 1.5. It returns
     * -5.0 when nothing qualifies.
     */
    fun getCpmBelow(prev: Double): Double {
        for (i in agentsList.indices) {
            val agent = agentsList[i]
            if (agent != null) {
                if (agent.currStatus != 3 &&
                    agent.cpm < prev
                ) return agent.cpm
            } else if (i < netData.size) {
                val cfgEcpm = getConfiguredEcpm(netData[i])
                if (cfgEcpm > 0 && cfgEcpm < prev) return cfgEcpm
            }
        }
        return -5.0
    }

    /**
     * Returns the first cached agent in list order that can show now, either because a network is
     * connected or because the agent allows showing without one.
     */
    fun getReadyAgent(): MediationAgent? {
        val hasNetwork = CASHandler.isNetworkConnected()
        agentsList.forEach {
            if (it != null && it.isAdCached()) {
                if (hasNetwork || it.isShowWithoutNetwork()) {
                    return it
                } else it.log("Ready but show are not allowed without network connection")
            }
        }
        return null
    }

    /**
     * Disposes each agent and clears its listener and manager before emptying the slot, then marks
     * the request exhausted.
     */
    fun destroy() {
        timeoutJob.cancel()
        for (i in agentsList.indices) {
            val agent = agentsList[i]
            if (agent != null) {
                agent.safeDisposeAd()
                agent.loadListener = null
                agent.manager = null
                agentsList[i] = null
            }
        }
        agentsByNet.clear()
        markExhausted()
    }

    fun retryMember(agent: MediationAgent) {
        val index = agent.index
        // Builds a fresh agent for the same index through createAgent, replacing the slot; a bad
        // index or a missing adapter is only logged.
        if (index > -1 && index < netDataList.size) {
            val netData = netDataList[index]
            val adapter = MediationGlobals.getAdapter(netData.net)
            if (adapter != null) createAgent(index, adapter, netData)
            else logWarn("Try Free agent but Network Adapter not found.")
        } else logWarn("Try Free agent with invalid index: $index")
    }

    private fun removeAgent(agent: MediationAgent) {
        if (agentsByNet.isNotEmpty()) {
            val netId = netDataList[agent.index].net
            // An entry is removed only while it still points at this agent, so another agent for
            // the same network stays registered.
            if (agentsByNet[netId] == agent) agentsByNet.remove(netId)
        }
    }

    /*
     Request processing new Iteration
     */
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        run()
    }

    override fun run() {
        val controller = controllerRef.get() ?: return
        // When validateOrPost defers the call, the handler runs this method again later, starting
        // from the same requestIndex.
        if (!CASHandler.validateOrPost(this)) {
            logInfo("Request was postponed.", true)
            return // request would continue from CASHandler.validateOrPost
        }
        loop@ while (requestIndex < agentsList.size) {
            val netData = netDataList[requestIndex]
            // With requestStep 2, an entry of lvl 1 is skipped; when a later pass drops the step
            // to 1, that entry is scanned.
            if (netData.lvl < requestStep) {
                ++requestIndex
                continue
            }
            var agent = agentsList[requestIndex]
            if (agent == null) {
                val adapter = MediationGlobals.getAdapter(netData.net)
                if (adapter != null) {
                    // State 0 creates the agent. State 1 subscribes and starts initialization, and
                    // state 2 only subscribes. In both of those cases onMediationInitialized
                    // re-enters run at the same index. Any other state leaves the agent null, and
                    // the index moves on.
                    when (adapter.state) {
                        0 -> {
                            agent = createAgent(requestIndex, adapter, netData)
                        }
                        1 -> {
                            adapter.subscribeOnInit(this)
                            adapter.initialize()
                            // Postpone request - It will call from onMediationInitialized
                            return
                        }
                        2 -> {
                            adapter.subscribeOnInit(this)
                            // Postpone request - It will call from onMediationInitialized
                            return
                        }
                    }
                } else {
                    // The ErrorAgent stays in the slot, so later passes reuse it and never request
                    // it.
                    agent = ErrorAgent(
                        requestIndex,
                        5,
                        "Adapter not found"
                    )
                    agent.initManager(adType, this, -1.0, netData)
                    agentsList[requestIndex] = agent
                    onAgentStateChanged(agent)
                }
            }

            if (agent != null && agent !is ErrorAgent) {
                val controllerFloor = controller.getRequestFloor()
                // With a floor of 1.0, an agent at cpm 0.8 ends the whole pass and control goes to
                // advanceWaterfall; a floor of 0 or below disables this check.
                if (controllerFloor > 0 && agent.cpm < controllerFloor) {
                    // Agent CPM is below the controller floor - stop current waterfall iteration
                    logInfo("Skipped with floor $controllerFloor")
                    markExhausted()
                    break@loop
                }
                // If have not MediationAgent or Error - skip it
                if (processAgent(agent)) return
            }
            ++requestIndex
        }
        advanceWaterfall(controller)
    }

    /**
     * Returns true when the loop should wait: the agent is already in status 2, its cached ad was
     * just reported through onRequestSuccess, or a new request was started. Returns false to move
     * on to the next entry.
     */
    private fun processAgent(agent: MediationAgent): Boolean {
        if (agent.currStatus == 2) return true
        if (!agent.isRequestAllowed()) return false

        try {
            // If this agent is still visible - skip it for now
            val contentListener = agent.contentListener
            if (contentListener != null) {
                agent.message = "Agent still visible"
                onAgentStateChanged(agent)
                return false
            }
            if (agent.isAdCached()) {
                agent.onRequestSuccess()
                return true
            }
            // If another unique agent (by NetworkID) already processed - skip this Agent
            val net = netDataList[agent.index].net
            val present = agentsByNet[net]
            // A different agent already owns this network id, so this one waits for a later pass.
            if (present != null && present != agent) {
                agent.message = "Another is already processed"
                onAgentStateChanged(agent)
                return false
            }
            // Start processing agent
            agent.message = null
            agent.log("Begin request", true)
            // The agent is registered and the timeout is armed before the state change is
            // announced, so a load callback can find both.
            agentsByNet[net] = agent
            timeoutJob.schedule(agent, 5L)
            onAgentStateChanged(agent)
            return true
        } catch (e: Throwable) {
            val msg = "${adType.name}\t[${agent.network}] request error: "
            Log.e("CAS", "Catch $msg:${e.javaClass.name}", e)
            agent.message = e.toString()
            agent.onRequestFailed(120000L, 3)
            agent.safeDisposeAd()
            removeAgent(agent)
            onAgentStateChanged(agent)
            return false
        }
    }

    private fun advanceWaterfall(controller: AdRequestController) {
        logWaterfall()
        // Both callers leave the index exhausted, so attachController always starts the lower
        // step's pass from index 0.
        if (hasNextStep) {
            requestStep--

            if (getReadyAgent() != null) controller.resetRequest()
            attachController(controller)
        } else controller.selectWinner()
    }

    /** Create Mediation Agent in cache and init him to Manager */
    private fun createAgent(
        i: Int,
        adapter: MediationAdapter,
        netData: MediationInfoData
    ): MediationAgent? {
        // Create new agent
        var newAgent: MediationAgent? = null
        try {
            // Ad types other than the three listed, or a null result, throw here and end up as an
            // ErrorAgent below.
            newAgent = when (adType) {
                AdType.Interstitial -> adapter.initInterstitial(netData)

                AdType.Rewarded -> adapter.initRewarded(netData)

                AdType.Banner -> createBannerAgent(adapter, netData)

                else -> throw NotImplementedError()
            } ?: throw NotImplementedError("${adType.name} agent is not created")
            newAgent.index = i
            newAgent.loadListener = this
            newAgent.log("Agent created", true)
        } catch (e: ActivityNotFoundException) {
            val msg = "${netData.net} Init Agent delayed: " + e
            logInfo(msg)
        } catch (e: Throwable) {
            logWarn(netData.net + " Invalid configuration: " + e.localizedMessage)
            // The failed entry keeps an ErrorAgent with code 6, so later passes skip it instead of
            // retrying.
            newAgent = ErrorAgent(i, 6, e.localizedMessage)
            newAgent.setLoadCode(6)
        }
        agentsList[i] = newAgent
        // Initialize agent to manage him behavior
        newAgent?.let {
            // The agent is set up with the configured eCPM for its entry, or -1.0 when none is
            // found.
            it.initManager(adType, this, getConfiguredEcpm(netData), netData)
            onAgentStateChanged(it)
        }
        return newAgent
    }

    private fun createBannerAgent(
        adapter: MediationAdapter,
        netData: MediationInfoData
    ): MediationBannerAgent {
        // A missing controller or one that is not a BannerController throws here, which
        // createAgent records as an invalid configuration.
        val bannerController = controllerRef.get()!! as BannerController
        val agent = try {
            adapter.initBanner(netData, bannerController.getAdSize())
        } catch (e: Throwable) {
            // If the sized init throws, the unsized init is tried. If the fallback throws
            // NotImplementedError, the first error is rethrown instead; any other error from the
            // fallback propagates as is.
            try { // Fall back to banner init without size
                adapter.initBanner(netData)
            } catch (ignore: NotImplementedError) {
                throw e // rethrow the first error
            }
        } ?: throw NotImplementedError("Banner agent is not created")
        agent.setSize(bannerController.getAdSize())
        return agent
    }

    /** Get configured eCPM for the ad type by specified network data. */
    private fun getConfiguredEcpm(netData: MediationInfoData): Double {
        // The entry's position in config.providers picks its value from the list for this ad type.
        // For example, with three providers and iEcpm [4, 2], the third provider gets -1.0, as do
        // a missing config, other ad types and an empty list.
        val config = controllerRef.get()?.getManager()?.config ?: return -1.0
        val ecpmList = when (adType) {
            AdType.Banner -> config.bEcpm
            AdType.Interstitial -> config.iEcpm
            AdType.Rewarded -> config.rEcpm
            else -> return -1.0
        }
        if (ecpmList.isEmpty()) return -1.0
        val index = config.providers.indexOf(netData)
        return if (index > -1 && index < ecpmList.size) ecpmList[index].toDouble()
        else -1.0
    }
}
