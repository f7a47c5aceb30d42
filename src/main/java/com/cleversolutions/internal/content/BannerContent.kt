/*
 * Wraps one banner agent while it is placed in an AdContainer. attach moves the agent's view into
 * the container, resumes it and reports the show; detach pauses and hides it and may report the
 * close. destroy removes the agent's listeners and the callback before disposing the ad on the CAS
 * handler. Try-show tracking happens at construction, except for LastPageAgent, which is tracked
 * in reportImpression only after setPendingWrap(true).
 */
package com.cleversolutions.internal.content

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.LoadListener
import com.cleversolutions.lastpagead.LastPageAgent

internal class BannerContent(
    val agent: MediationBannerAgent, controller: AdRequestController,
    callback: AdCallback?
) : AdContent(controller, callback) {

    private var pendingWrap = false

    init {
        if (agent !is LastPageAgent) {
            notifyTryShow(agent)
        }
    }

    fun bindLoadListener(listener: LoadListener?) {
        agent.loadListener = listener
    }

    fun setPendingWrap(value: Boolean) {
        pendingWrap = value
    }

    fun destroy() {
        callback = null
        isFinished = true
        agent.loadListener = null
        agent.contentListener = null
        // Disposal is posted only after the callback and both listeners are cleared, so none is
        // still attached when the ad is disposed.
        CASHandler.post { disposeAgent(this) }
    }

    private fun disposeAgent(content: BannerContent) {
        content.agent.safeDisposeAd()
    }

    val isRefreshPaused: Boolean
        get() = agent.refreshPaused.get()

    val isRefreshable: Boolean
        get() = agent.refreshable

    fun reportImpression() {
        if (pendingWrap && agent is LastPageAgent) {
            notifyTryShow(agent)
        }
        // A throwing impression hook is logged as a warning and not passed to the caller.
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: $e")
        }
    }

    fun attach(container: AdContainer): Boolean {
        try {
            val adView = agent.view
            if (adView == null) {
                agent.warning("Attached banner view are nil")
                return false
            }
            // A view whose size differs from the container's is refused and false is returned.
            if (container.size != agent.size) {
                agent.warning("Size not match with required: ${container.size}")
                return false
            }
            // If the view is already in this container the method returns true early, without
            // resuming or reporting another show.
            adView.parent?.let { parent ->
                if (parent == container) {
                    return true
                }
                try {
                    (parent as ViewGroup).removeView(adView)
                } catch (e: Throwable) {
                    DebugLogger.e("Remove banner from parent", e)
                }
            }
            // Earlier children are cleared so the container holds only this banner.
            try {
                container.removeAllViewsInLayout()
            } catch (e: Throwable) {
                DebugLogger.e("Remove all child", e)
            }
            container.addView(adView)
            adView.visibility = View.VISIBLE
            agent.resume()
            notifyShown(agent)
            return true
        } catch (e: Throwable) {
            agent.warning("Attach banner view: $e")
            container.loadNextAd()
            return false
        }
    }

    fun detach(container: AdContainer, closed: Boolean) {
        val adView = agent.view
        if (adView == null) {
            agent.warning("Detach called but Ad View are Null")
            return
        }
        // A GONE view counts as already detached, so repeated calls do nothing.
        if (adView.visibility == View.GONE) return
        try {
            agent.log("Hidden agent", true)
            agent.pause()
        } catch (e: Throwable) {
            agent.warning("Exception on pause: $e")
        }
        try {
            adView.visibility = View.GONE
            container.removeView(adView)
        } catch (e: Throwable) {
            agent.warning("Remove ad from container: $e")
        }
        // onClosed is called directly on the calling thread, not posted through CallbackRunner.
        if (closed) {
            try {
                callback?.onClosed()
            } catch (e: Throwable) {
                agent.warning("On banner closed: $e")
            }
        }
    }

    fun log(message: String) {
        agent.log(message, false)
    }
}
