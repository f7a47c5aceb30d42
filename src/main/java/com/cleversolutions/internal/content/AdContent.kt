/*
 * Base for a displayed ad that turns agent events into user callbacks and tracking records.
 * Subclasses call notifyTryShow when a show starts, then notifyShown and notifyClick as the ad
 * reacts. Those two post to the callback through a new CallbackRunner, so delivery happens later
 * on the main handler. trackEvent serves all these paths and writes nothing in test mode or for an
 * agent with an empty network name.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdEventLogger
import com.cleversolutions.internal.FlagResolver
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.MediationGlobals

internal abstract class AdContent(
    val controller: AdRequestController,
    var callback: AdCallback?
) {

    private var finished = false

    /**
     * Lets subclasses mark the content done; the full-screen subclass checks it to ignore events
     * that arrive after closing or failing.
     */
    protected var isFinished: Boolean
        get() = finished
        set(value) {
            finished = value
        }

    fun notifyShown(agent: MediationAgent) {
        // The snapshot copies agent state now, so the callback sees the values from show time even
        // though it runs later.
        val snapshot = AdStatusSnapshot(agent)
        snapshot.creativeIdentifier?.let { agent.log("Shown creative: $it") } ?: agent.log("Shown")
        CallbackRunner(callback).post(CALLBACK_CODE_SHOWN, snapshot)
    }

    fun notifyClick(agent: MediationAgent) {
        agent.log("Click")
        trackEvent("Click", agent, false)
        CallbackRunner(callback).post(CALLBACK_CODE_CLICKED, Unit)
    }

    protected fun notifyTryShow(agent: MediationAgent) {
        trackEvent("TryShow", agent, true)
    }

    protected fun trackEvent(action: String, agent: MediationAgent, withFlags: Boolean) {
        if (MediationGlobals.testMode == true || agent.network.isEmpty()) return
        if (withFlags) {
            val flags = try {
                FlagResolver.resolve(
                    FlagResolver.preferences(agent.context),
                    agent.adType.toFlag()
                )
            } catch (e: Throwable) {
                // If resolving flags throws, 1 is logged in their place so the event is still
                // recorded.
                1
            }
            AdEventLogger.logFlags(agent, flags)
        }
        // Without a manager there is no waterfall name, so only the flags, if any, are logged.
        val manager = controller.getManager() ?: return
        AdEventLogger.logEvent(agent, action, manager.config.waterfallName, withFlags)
    }

    open fun onShowFailed(agent: MediationAgent, error: String) {}
    open fun onClosed(agent: MediationAgent) {}
    open fun onCompleted(agent: MediationAgent) {}
}
