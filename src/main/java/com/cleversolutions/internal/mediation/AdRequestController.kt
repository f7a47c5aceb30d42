/*
 * Manages loading and showing for one ad type. The constructor sorts the configured provider
 * indices into bidding units and waterfall entries. load() starts a BiddingRequest and a
 * WaterfallRequest, and both hold a weak reference back to this controller. selectWinner() waits
 * until both requests have finished, compares the best bid with the ready waterfall agent, then
 * sends win or loss notices or reports a failure. The state field keeps the onAdLoaded and
 * onAdFailedToLoad callbacks from repeating, and each failure schedules a retry with a growing
 * delay unless CAS.settings.loadingMode is 5.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdEventLogger
import com.cleversolutions.internal.ConfigProvider
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.bidding.BiddingRequest
import com.cleversolutions.internal.bidding.NetworkBiddingUnit
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.lastpagead.LastPageAdWrapper

import java.lang.ref.WeakReference

/**
 * waterfallData holds indices into remoteData.providers, and indices past the end or pointing at
 * null entries are skipped. Nothing is built from the providers unless remoteData.actual is true,
 * so the result is then an empty plug controller.
 */
internal open class AdRequestController(
    private val type: AdType,
    remoteData: AdsInternalConfig,
    waterfallData: IntArray,
    size: AdSize?
) {

    private val biddingRequest: BiddingRequest
    private val waterfallRequest: WaterfallRequest

    /**
     * The retry counter only resets in resetRequest, so retry delays keep growing across failed
     * loads until an ad is reported as loaded.
     */
    private var retryJob: CASJob? = null
    private var retryCount = 0
    private var state = STATE_DEFAULT
    /**
     * Highest floor seen during the current request round; both load() and selectWinner() set it
     * back to 0.0.
     */
    private var requestFloor = 0.0
    private var manager: WeakReference<MediationManagerImpl>? = null
    private var contextRef = WeakReference<Context>(null)

    init {
        val providers = remoteData.providers
        val tag = if (size == null) type.name else type.name + size
        val bidNetworks = ArrayList<BiddingUnit>()
        // First pass: each network gets at most one bidding unit. Adapters that are missing or in
        // state 5 are skipped. When initBidding returns null, or throws, that provider is left for
        // the waterfall pass.
        if (remoteData.actual) {
            for (index in waterfallData) {
                if (index > providers.lastIndex) continue
                val data = providers[index] ?: continue
                if (!containsNetwork(bidNetworks, data.net)) {
                    val adapter = MediationGlobals.getAdapter(data.net)
                    // State 5: adapter is not available
                    if (adapter == null || adapter.state == 5)
                        continue
                    try {
                        adapter.initBidding(type.toFlag(), data, size)?.let {
                            bidNetworks.add(it)
                        }
                    } catch (e: NotImplementedError) {
                        DebugLogger.d("$tag [${data.net}] Bidding not implemented")
                    } catch (th: Throwable) {
                        DebugLogger.e("$tag [${data.net}] $th")
                    }
                }
            }
        }

        val waterfall = ArrayList<MediationInfoData>()
        var highestLevel = 0
        // Second pass: a provider whose network already has a bidding unit is left out, so each
        // network is either bidding or in the waterfall, never both. validateBeforeInit runs
        // before the state 5 check because it may change the adapter state.
        if (remoteData.actual) {
            for (index in waterfallData) {
                try {
                    if (index > providers.lastIndex) continue

                    val data = providers[index] ?: continue
                    if (containsNetwork(bidNetworks, data.net))
                        continue

                    val adapter = MediationGlobals.getAdapter(data.net) ?: continue

                    if (adapter.state == 1) {
                        adapter.validateBeforeInit()
                    }
                    if (adapter.state != 5) {
                        if (data.lvl > highestLevel) highestLevel = data.lvl
                        waterfall.add(data)
                    }
                } catch (th: Throwable) {
                    DebugLogger.e("Catch $tag:${th::class.java.name}", th)
                }
            }
        }

        // For example, four entries with lvl values 2 and 3 give highestLevel 3 after the loop,
        // but it is cleared to 0 here.
        if (waterfall.size < 6) {
            // Levels are only used with six or more waterfall networks
            highestLevel = 0
        }

        val requestInterface = WeakReference(this)
        // bidNetworks were already removed from the waterfall, so at heights below 50 those
        // networks are not requested at all.
        if (size != null && size.height < 50) {
            // No bidding for sizes lower than 50 in height
            biddingRequest = BiddingRequest(type, emptyArray(), requestInterface)
        } else {
            // Before each NetworkBiddingUnit is dropped, every bidding unit, including that unit
            // itself, is asked in turn to connect its lowercase mediationNetwork, stopping at the
            // first one that accepts. A warning is logged only when none accepts.
            biddingRequest = BiddingRequest(type, bidNetworks.toMutableList().apply {
                // Cross mediation units are always removed from the bidding list
                removeAll { bidUnit ->
                    if (bidUnit is NetworkBiddingUnit) {
                        var found = false
                        for (bidWrapper in bidNetworks) {
                            val adapter = bidUnit.mediationNetwork.lowercase()
                            found = bidWrapper.tryConnectingMediation(adapter, bidUnit.data)
                            if (found) {
                                break
                            }
                        }
                        if (!found) {
                            Log.w(
                                "CAS",
                                "${tag}Cross mediation enable failed ${bidUnit.network} <- ${bidUnit.mediationNetwork}"
                            )
                        }
                        true
                    } else false
                }
            }.toTypedArray(), requestInterface)
        }
        waterfallRequest =
            WaterfallRequest(type, waterfall, highestLevel, requestInterface)

        if (bidNetworks.size == 0 && waterfall.size == 0)
            DebugLogger.d("$tag Prepare plug")
        else
            DebugLogger.d("$tag Init Bidding[${biddingRequest.units.size}] and Waterfall[${waterfall.size}] networks")
    }

    /**
     * For example, with an interval of 30 the limit holds for 30 000 ms after the last
     * interstitial close. It only ever applies to interstitials.
     */
    private fun isIntervalLimited(): Boolean {
        if (type == AdType.Interstitial) {
            val interval = CAS.settings.interstitialInterval
            // lastInterstitialCloseTime is in milliseconds, and the interval is in seconds. An
            // interval of 0 or less turns the limit off.
            return interval > 0
                    && MediationGlobals.lastInterstitialCloseTime.get() + interval * 1000L > System.currentTimeMillis()
        }
        return false
    }

    fun setManager(value: WeakReference<MediationManagerImpl>?) {
        manager = value
    }

    fun setContextRef(value: WeakReference<Context>) {
        contextRef = value
    }

    open fun getTypeName() = type.name

    fun getManager() = manager?.get()

    fun getType() = type

    fun getBiddingRequest() = biddingRequest

    fun getWaterfallRequest() = waterfallRequest

    fun getContextRef() = contextRef

    /**
     * Cancels any queued retry and clears the backoff, then reports the ad as loaded unless the
     * state is already READY or STOPPED.
     */
    open fun resetRequest() {
        retryJob?.cancel()
        retryJob = null
        retryCount = 0
        notifyLoaded()
    }

    /**
     * Any queued retry is cancelled first, so an explicit load replaces it. Without a live manager
     * the call does nothing.
     */
    fun load() {
        retryJob?.cancel()
        retryJob = null
        val manager = getManager() ?: return
        if (!manager.isEnabled(type)) {
            logWarning("Request was rejected due to a disabled manager.")
            // The guard makes a disabled manager report error 1002 once until the state leaves
            // FAILED. The next node is read before each callback, so a listener that removes
            // itself does not break the walk.
            if (state != STATE_FAILED) {
                state = STATE_FAILED
                val error = ConfigProvider.getErrorMessage(1002)
                var node = manager.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(getType(), error)
                    } catch (th: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", th)
                    }
                    node = next
                }
            }
            return
        }
        // With no networks at all, demo mode fails at once with code 3. Otherwise the first call
        // only marks the request PENDING, and a second call reports code 3. The state still ends
        // as PENDING, because onLoadError is called before the assignment below.
        if (waterfallRequest.netData.isEmpty() && biddingRequest.units.isEmpty()) {
            if (manager.isDemoAdMode()) {
                onLoadError(3)
            } else {
                if (state == STATE_PENDING) {
                    state = STATE_DEFAULT
                    onLoadError(3)
                } else
                    logDebug("The request is pending until the initialization is complete.")
                state = STATE_PENDING
            }
            return
        }
        // The floor is cleared before the requests start, so floors from an earlier round cannot
        // raise this one.
        requestFloor = 0.0
        biddingRequest.start(this)
        waterfallRequest.attachController(this)
    }

    /**
     * A PENDING state is kept. Any other state goes back to DEFAULT, which lets onLoadError report
     * a failure again.
     */
    fun clearPending() {
        if (state == STATE_PENDING) return
        state = STATE_DEFAULT
    }

    open fun autoLoad() {
        if (CAS.settings.loadingMode != 5) {
            load()
        }
    }

    /**
     * STOPPED blocks later onAdLoaded events and, when loadingMode is 5, blocks auto requests in
     * shouldRequest. The 1001 event itself is sent whatever the previous state was.
     */
    fun notifyLoadFailed() {
        state = STATE_STOPPED
        val error = ConfigProvider.getErrorMessage(1001)
        val event = getManager()?.onAdLoadEvent
        if (event != null) {
            var node = event.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(getType(), error)
                } catch (th: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", th)
                }
                node = next
            }
        }
    }

    /**
     * Does nothing until the bidding request is idle and the waterfall is exhausted.
     */
    fun selectWinner() {
        if (!biddingRequest.isIdle()) {
            logDebug("Wait of Bidding request")
            return
        }
        if (!waterfallRequest.isExhausted) {
            logDebug("Wait of Waterfall request")
            return
        }
        requestFloor = 0.0
        val bidNetwork = biddingRequest.getBestCachedUnit()
        val waterfallNetwork = waterfallRequest.getReadyAgent()
        if (bidNetwork != null) {
            val bidPriceRate = bidNetwork.cpm
            // With no waterfall competitor, the win notice carries the waterfall CPM just below
            // the bid as the clearing price.
            if (waterfallNetwork == null) {
                logDebug("Bidding wins with price ${ConfigProvider.formatPrice(bidPriceRate)}")
                biddingRequest.sendWinNotice(
                    bidNetwork,
                    waterfallRequest.getCpmBelow(bidPriceRate)
                )
                return
            }
            val adRate = waterfallNetwork.cpm
            // The bid must be positive and strictly above the waterfall CPM. For example, a bid of
            // 2.0 against a waterfall of 1.0 sends a win price of 1.0 + 1.0 × 0.1 = 1.1. A tie, or
            // a bid of 0, falls through to the waterfall branch.
            if (bidPriceRate > 0 && adRate < bidPriceRate) {
                // Apply difference 10%
                logDebug(
                    "Bidding wins with price ${ConfigProvider.formatPrice(bidPriceRate)}, Waterfall ${
                        ConfigProvider.formatPrice(
                            adRate
                        )
                    }"
                )
                biddingRequest.sendWinNotice(
                    bidNetwork,
                    adRate + (bidPriceRate - adRate) * 0.1
                )
                return
            }
        }
        if (waterfallNetwork != null) {
            val adRate = waterfallNetwork.cpm
            if (bidNetwork != null) {
                logDebug(
                    "Waterfall wins with price ${ConfigProvider.formatPrice(adRate)}, Bidding ${
                        ConfigProvider.formatPrice(
                            bidNetwork.cpm
                        )
                    }"
                )
            } else {
                logDebug("Waterfall wins with price ${ConfigProvider.formatPrice(adRate)}")
            }
            // The bidding side gets a loss notice at the waterfall price, then resetRequest fires
            // onAdLoaded.
            biddingRequest.sendLossNotice(adRate, waterfallNetwork.network)
            resetRequest()
            return
        }

        logDebug("Bidding and Waterfall No Fill")
        // Reports the highest loadCode among the waterfall agents. For example, codes 3 and 1001
        // report 1001. Code 3 is used when there are no agents or all codes are negative.
        var lastFail = -1
        for (data in waterfallRequest.agents) {
            if (data != null && lastFail < data.loadCode) {
                lastFail = data.loadCode
            }
        }
        if (lastFail < 0) {
            onLoadError(3)
        } else {
            onLoadError(lastFail)
        }
    }

    fun notifyStatus(data: AdStatusHandler) {
        getManager()?.dispatchStatus(data)
    }

    fun getRequestFloor() = requestFloor

    fun onAgentPending() {
        logDebug("Waterfall agent is pending")
    }

    /**
     * The floor only ever rises. For example, applying 0.5 and then 0.3 leaves 0.5.
     */
    fun applyFloor(floor: Double, isForced: Boolean) {
        if (requestFloor < floor) {
            requestFloor = floor
            logDebug("Apply request floor ${ConfigProvider.formatPrice(floor)}")
        }
    }

    fun logWarning(message: String) {
        DebugLogger.w("${getTypeName()} $message")
    }

    /**
     * Tears down the other controller's requests, its retry job and its manager link, then loads
     * this controller. Loading is skipped only when the other controller was not PENDING and
     * loadingMode is 5.
     */
    open fun releaseFrom(controller: AdRequestController) {
        controller.biddingRequest.reset()
        controller.waterfallRequest.destroy()
        controller.retryJob?.cancel()
        controller.retryJob = null
        controller.manager = null
        if (controller.state != STATE_PENDING && CAS.settings.loadingMode == 5)
            return
        load()
    }

    /**
     * Skipped for READY, so onAdLoaded fires once per ready state, and for STOPPED, so it does not
     * fire after notifyLoadFailed.
     */
    private fun notifyLoaded() {
        if (state == STATE_READY || state == STATE_STOPPED) return
        state = STATE_READY
        val event = getManager()?.onAdLoadEvent
        if (event != null) {
            var node = event.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdLoaded(getType())
                } catch (th: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", th)
                }
                node = next
            }
        }
    }

    /**
     * When the manager has last page content, a failure is reported as a successful load.
     * Otherwise the failure event fires only from DEFAULT, so repeated errors report once until
     * clearPending or another change resets the state.
     */
    open fun onLoadError(code: Int) {
        val manager = getManager() ?: return
        if (manager.lastPageAdContent == null) {
            if (state == STATE_DEFAULT) {
                state = STATE_FAILED
                val error = ConfigProvider.getErrorMessage(code)
                var node = manager.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(getType(), error)
                    } catch (th: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", th)
                    }
                    node = next
                }
            }
        } else {
            notifyLoaded()
        }
        // No retry when loadingMode is 5 or when there is nothing to request.
        if (CAS.settings.loadingMode == 5
            || waterfallRequest.agents.isEmpty()
            && biddingRequest.units.isEmpty()
        ) return
        val weakThis = WeakReference(this)
        retryJob?.cancel()
        retryCount++
        val delay = ConfigProvider.getRequestTimeout() / 10L * retryCount
        logDebug("Wait of automatic request after $delay millis")
        retryJob = CASHandler.post(delay) {
            // autoLoad runs only if the weak reference still resolves when the job fires.
            val local = weakThis.get()
            if (local != null) {
                logDebug("Automatic request retry $retryCount")
                local.autoLoad()
            }
        }
    }

    /**
     * A bid unit wins only with a CPM strictly above the ready waterfall agent, and a missing
     * agent counts as 0.0. If the winning unit has no agent, the waterfall agent is used instead.
     * Only take = true calls retryMember on the waterfall agent; show passes false.
     */
    fun takeAgent(take: Boolean): MediationAgent? {
        val waterfallNetwork = waterfallRequest.getReadyAgent()
        val bidNetwork = biddingRequest.getReadyUnit()
        if (bidNetwork != null && (waterfallNetwork?.cpm
                ?: 0.0) < bidNetwork.cpm
        ) {
            val result = bidNetwork.agent
            if (result != null) {
                getBiddingRequest().releaseUnit(bidNetwork)
                return result
            }
        }
        if (waterfallNetwork != null) {
            if (take) waterfallRequest.retryMember(waterfallNetwork)
            return waterfallNetwork
        }
        return null
    }

    /**
     * Returns false without a manager. Returns true when last page content, a ready waterfall
     * agent or a ready bid unit exists. A rewarded request may defer to the interstitial
     * controller as an auto request without the interval check.
     */
    fun shouldRequest(isAutoRequest: Boolean, checkInterval: Boolean): Boolean {
        manager?.get()?.let { manager ->
            if (!manager.isEnabled(type)) return false
            if (isAutoRequest) {
                if (state == STATE_STOPPED && CAS.settings.loadingMode == 5)
                    return false
            }
            if (checkInterval && isIntervalLimited()) return false
            if (manager.lastPageAdContent != null || waterfallRequest.getReadyAgent() != null
                || biddingRequest.getReadyUnit() != null
            )
                return true
            if (type == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
                manager.getController(AdType.Interstitial)?.let {
                    return it.shouldRequest(true, false)
                }
            }
        }
        return false
    }

    fun show(activity: Activity?, callback: AdCallback?, checkInterval: Boolean) {
        // The activity is chosen in this order: the argument, which is also stored as the new
        // context, then the stored context if it is an Activity, then the tracker's current
        // activity.
        val showActivity = when {
            activity != null -> activity.also {
                contextRef = WeakReference(it)
            }

            else -> contextRef.get() as? Activity ?: ActivityTracker.activityOrNull
        }
        val content = FullscreenContent(this, callback)
        if (showActivity == null) {
            Log.e("CAS", getTypeName() + "Activity to present ads are lost.")
            content.sendResult(0)
            return
        }

        val manager = getManager()
        if (manager == null || !manager.isEnabled(type)) {
            content.sendResult(1002)
            return
        }

        if (checkInterval && isIntervalLimited()) {
            content.sendResult(2001)
            return
        }

        // Check showing ads
        if (FullscreenContent.isShowing) {
            content.sendResult(2002)
            AdEventLogger.logEvent(type.name, "Displayed:" + FullscreenContent.getCurrentNetwork())
            return
        }

        // Check activity is not in background
        if (ActivityTracker.isAppPaused()) {
            content.sendResult(2003)
            AdEventLogger.logEvent(type.name, "AppPaused")
            return
        }

        // Continue showing content
        val agent = takeAgent(false)
        if (agent != null) {
            content.show(agent)
            return
        } else if (type == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
            && manager.isEnabled(AdType.Interstitial)
        ) {
            // Impression redirect
            val controller = manager.getController(AdType.Interstitial)
            if (controller != null) {
                logDebug("Ad not ready. But impression redirected to Interstitial Ad")
                // The redirect skips the interstitial interval check, and it uses the stored
                // context, which was already updated when an activity was passed in.
                controller.show(getContextRef().get() as? Activity, callback, false)
                return
            }
        }

        // Try to apply last impression
        val lastAdContent = manager.lastPageAdContent
        // Without last page content, the failure code depends on connectivity: 1001 when the
        // network is connected, 2 when it is not.
        if (lastAdContent == null) {
            logDebug("Show Failed. Ad are not ready to show.")
            FullscreenContent.runPendingActions()
            if (CASHandler.isNetworkConnected()) {
                AdEventLogger.logEvent(type.name, "NoFill")
                content.sendResult(1001)
            } else {
                AdEventLogger.logEvent(type.name, "NoNet")
                content.sendResult(2)
            }
        } else {
            content.show(LastPageAdWrapper(lastAdContent, getWaterfallRequest()))
        }
    }

    /**
     * AppLovin and Fyber are compared as MAX and FairBid, the names their bidding units report.
     * Every other name must match exactly.
     */
    private fun containsNetwork(list: ArrayList<BiddingUnit>, value: String): Boolean {
        val netName = when (value) {
            "AppLovin" -> "MAX"
            "Fyber" -> "FairBid"
            else -> value
        }
        for (item in list) {
            if (item.network == netName) {
                return true
            }
        }
        return false
    }

    fun logDebug(message: String) {
        DebugLogger.d(getTypeName() + " " + message)
    }

    /**
     * The state values are used only through the names below; READY and STOPPED suppress
     * onAdLoaded, FAILED suppresses the repeated 1002 report, and only DEFAULT allows onLoadError
     * to fire.
     */
    private companion object {
        const val STATE_DEFAULT = 0
        const val STATE_READY = 1
        const val STATE_FAILED = 2
        const val STATE_STOPPED = 3
        const val STATE_PENDING = 4
    }

}
