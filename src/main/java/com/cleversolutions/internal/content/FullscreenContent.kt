/*
 * Runs one interstitial or rewarded show and reacts to its outcome. show makes this instance the
 * single static current content and hands it to the agent, which reports back through onCompleted,
 * onClosed or onShowFailed. Each of these ignores events once finished or when another content has
 * become current. Closing clears current, posts the callback, runs queued pending actions and then
 * reloads or reports a load failure; a failed show drops the agent and asks the controller to show
 * again.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdRuntime
import com.cleversolutions.internal.ConfigProvider
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.MediationGlobals
import com.cleversolutions.lastpagead.LastPageAdWrapper

internal class FullscreenContent(
    controller: AdRequestController,
    callback: AdCallback?
) : AdContent(controller, callback) {

    private var agent: MediationAgent? = null

    private var completed = false

    override fun onClosed(agent: MediationAgent) {
        if (isFinished || this != current) return  // Already finished
        isFinished = true
        current = null
        this.agent = null
        agent.contentListener = null
        agent.log("Closed")
        trackEvent("Closed", agent, false)
        var callbackCode = CALLBACK_CODE_CLOSED
        // An interstitial that closes without a completion event is reported as complete and
        // closed together; other types call AdRuntime.onFullscreenClosed instead.
        if (controller.getType() == AdType.Interstitial) {
            // The close time is stored for interstitials only.
            MediationGlobals.lastInterstitialCloseTime.set(System.currentTimeMillis())
            if (!completed) {
                completed = true
                callbackCode = CALLBACK_CODE_COMPLETE_CLOSE
            }
        } else {
            AdRuntime.onFullscreenClosed()
        }
        CallbackRunner(callback).post(callbackCode, Unit)
        runPendingActions()  // Notify resume logic
        // In loading mode 5 the controller is told loading failed instead of clearing pending work
        // and loading again.
        if (CAS.settings.loadingMode == 5) {
            controller.notifyLoadFailed()
        } else {
            controller.clearPending()
            controller.load()
        }
    }

    fun show(agent: MediationAgent) {
        current = this
        this.agent = agent
        notifyTryShow(agent)
        agent.tryShowFullscreenAd(this)
    }

    fun sendResult(result: Int) {
        isFinished = true
        // Marks the content finished without clearing current, and posts show-failed with the text
        // from ConfigProvider.toResult.
        CallbackRunner(callback).post(CALLBACK_CODE_SHOW_FAILED, ConfigProvider.toResult(result))
    }

    override fun onCompleted(agent: MediationAgent) {
        if (isFinished || completed || this != current) return  // Already finished
        // Only rewarded ads report completion here; interstitial completion is reported from
        // onClosed.
        if (controller.getType() == AdType.Rewarded) {
            completed = true
            agent.log("Completed")
            CallbackRunner(callback).post(CALLBACK_CODE_COMPLETE, Unit)
        }
    }

    override fun onShowFailed(agent: MediationAgent, error: String) {
        if (isFinished || this != current) return  // Already finished
        isFinished = true
        current = null
        this.agent = null
        agent.contentListener = null
        agent.warning("Show failed: $error")
        // For LastPageAdWrapper the failure goes straight to the callback as result 0 and no retry
        // is made.
        if (agent is LastPageAdWrapper) {
            sendResult(0)
            runPendingActions()
            return
        }
        if (error.isNotEmpty()) {
            trackEvent("Fail:$error", agent, false)
        }
        agent.message = error
        // The failed agent is marked, disposed and its status reported before the controller
        // retries with the same callback.
        agent.onRequestFailed(-1, 3)
        agent.safeDisposeAd()
        controller.notifyStatus(agent)
        controller.show(null, callback, false)
    }

    companion object {

        private var current: FullscreenContent? = null

        /**
         * A set, so adding the same Runnable twice runs it once; iteration order is not defined,
         * and throwing actions are logged while the rest still run before the set is cleared.
         */
        private val pendingActions = HashSet<Runnable>()

        fun getCurrentNetwork(): String? {
            return current?.agent?.network
        }

        val isShowing: Boolean
            get() = current != null

        fun runPendingActions() {
            if (!pendingActions.isEmpty()) {
                for (action in pendingActions) {
                    try {
                        action.run()
                    } catch (ex: Throwable) {
                        DebugLogger.e("Resume action after ad closes", ex)
                    }
                }
                pendingActions.clear()
            }
        }

        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }
    }
}
