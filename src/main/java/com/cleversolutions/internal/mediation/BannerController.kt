/*
 * Keeps a queue of banner containers that wait for a loaded banner of one AdSize, and hands loaded
 * agents to them. enqueue checks that a container's size and manager match, adds it and starts a
 * load. resetRequest pops containers to deliver the loaded agent. onLoadError sends either
 * last-page content or a failure to the waiting containers. dispatchEvent is the single pass that
 * applies an event to each live container of the current manager. It compacts the queue, dropping
 * containers it rejects along with cleared and foreign ones.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.lastpagead.LastPageAgent
import java.lang.ref.WeakReference
import java.util.ArrayList

internal class BannerController(type: AdType, data: AdsInternalConfig, waterfallData: IntArray,
                                private val adSize: AdSize): AdRequestController(type, data, waterfallData, adSize) {
    /**
     * Containers are held weakly, so ones the app releases disappear, and dispatchEvent prunes
     * their empty references.
     */
    private val loadQueue = ArrayList<WeakReference<AdContainer>>()

    override fun releaseFrom(controller: AdRequestController) {
        super.releaseFrom(controller)
        if (controller is BannerController) {
            // Each container taken from the other controller goes through enqueue, so ones whose
            // size or manager don't match this controller are dropped with a warning.
            while (controller.loadQueue.isNotEmpty()) {
                val ref = controller.loadQueue.removeLastOrNull()
                        ?: continue
                enqueue(ref.get() ?: continue, null)
            }
        }
    }

    override fun getTypeName() = "Banner$adSize"

    override fun resetRequest() {
        super.resetRequest()
        // Containers are served newest first, and cleared references are skipped.
        while (true) {
            val ref = loadQueue.removeLastOrNull() ?: break
            val container = ref.get() ?: continue

            // At most one matching container is handled per call. If it gets a shown view and
            // others still wait, a new load is started for them.
            if (container.getSize() == adSize && container.getManager() == getManager()) {
                val agent = takeAgent(true) as? MediationBannerAgent
                if (agent != null) {
                    if (agent.view != null) {
                        showBanner(agent, container)
                        if (loadQueue.isNotEmpty()) {
                            clearPending()
                            load()
                        }
                        return
                    } else {
                        agent.warning("Show failed: view is Null")
                        agent.message = "View is Null"
                        // An agent without a view is reported failed and disposed, and the
                        // container is queued again below, which starts another load.
                        agent.onRequestFailed(120000L, 3)
                        agent.safeDisposeAd()
                    }
                } else logWarning("Loaded invalid banner")
                enqueue(container, null)
                return
            } else logWarning("Invalid view removed from queue " +
                    "with size ${container.getSize()} and manager ${container.getManager()?.managerID}")

            // A mismatched container leaves the queue and is asked to load its own ad.
            container.tryLoadAd()
        }
        // Reached only when the queue empties without any matching container.
        logDebug("Loaded but listener of Banner Container is not found")
    }

    override fun autoLoad() {
        // Loading starts only while some container is waiting.
        if (loadQueue.isNotEmpty()) load()
    }

    fun getAdSize() = adSize

    fun tryLoadForSize(size: AdSize) {
        dispatchEvent(MSG_TRY_LOAD, size)
    }

    fun enqueue(container: AdContainer, content: BannerContent?) {
        // Removing the container first keeps it in the queue at most once. A container that then
        // fails the size or manager check ends up out of the queue.
        dispatchEvent(MSG_REMOVE_CONTAINER, container)
        if (container.getSize() != adSize) {
            logWarning("Try load not match ad size")
            return
        }
        val mediation = getManager()
        if (mediation == null || container.getManager() != mediation) {
            logWarning("Try load not match mediation manager")
            return
        }
        if (content != null)
            content.reportImpression()

        // Banner ad type is disabled for this manager
        if (!mediation.isEnabled(AdType.Banner)) {
            // When banners are disabled, the container stays queued but is told it is empty, and
            // no load starts.
            loadQueue.add(WeakReference(container))
            container.onBannerEmpty(AdError(1002))
            return
        }
        loadQueue.add(WeakReference(container))
        container.getContext()?.let {
            setContextRef(WeakReference(it))
        }

        // While this container has no ad ready and there is something to request, last-page
        // content is shown as a placeholder.
        if (!container.isAdReady() && (getWaterfallRequest().netData.isNotEmpty()
                        || getBiddingRequest().units.isNotEmpty()))
            mediation.getLastPageAdContent()?.also { showLastPage(it, container) }

        clearPending()
        load()
    }

    override fun onLoadError(code: Int) {
        super.onLoadError(code)
        val mediation = getManager()
        if (mediation != null) {
            // Last-page content takes precedence, so a failure is reported only when there is no
            // manager or no page.
            val page = mediation.getLastPageAdContent()
            if (page != null) {
                dispatchEvent(MSG_SHOW_LASTPAGE_AD, page)
                return
            }
        }
        dispatchEvent(MSG_ON_FAILED, AdError(code))
    }

    private fun showBanner(agent: MediationBannerAgent, container: AdContainer) {
        val content = BannerContent(agent, this, null)
        agent.contentListener = content
        container.onBannerReady(content)
    }

    private fun showLastPage(page: LastPageAdContent, container: AdContainer) {
        // Errors are logged and swallowed, so one container cannot stop the dispatch loop that
        // calls this.
        try {
            val context = container.context
            showBanner(LastPageAgent(context, page, getWaterfallRequest(), container.getSize()), container)
        } catch (error: Throwable) {
            Log.e("CAS", "Catch Banner LastPage impression error:" + error.javaClass.name, error)
        }
    }

    /**
     * Compacts the queue in place. For example, with [A, cleared, C] and the event of removing A,
     * A and the cleared reference are dropped, C is written to index 0 and end becomes 1, then
     * index 2 down to 1 are removed, leaving [C].
     */
    private fun dispatchEvent(event: Int, message: Any?) {
        val length = loadQueue.size
        var end = 0 // Current write index
        // Drop released, foreign and consumed containers and move the kept ones to the front
        if (length > 0) {
            var i = 0 // Current read index
            while (true) {
                val ref = loadQueue[i]
                val container = ref.get()
                if (container != null && container.getManager() == getManager()) {
                    val keep = when (event) {
                        MSG_REMOVE_CONTAINER -> container != message
                        // Containers of the requested size are asked to load and leave the queue.
                        MSG_TRY_LOAD -> if (container.getSize() == message) {
                            container.tryLoadAd()
                            false
                        } else true
                        // Containers of another size are dropped silently. Matching containers are
                        // notified and stay only when autoload is enabled.
                        MSG_ON_FAILED -> {
                            if (container.getSize() != adSize) {
                                false
                            } else {
                                container.onBannerEmpty(message as AdError)
                                container.isAutoloadEnabled
                            }
                        }
                        MSG_SHOW_LASTPAGE_AD -> {
                            if (container.getSize() != adSize) {
                                false
                            } else {
                                showLastPage(message as LastPageAdContent, container)
                                true
                            }
                        }
                        else -> true
                    }
                    if (keep) {
                        if (end != i) {
                            loadQueue[end] = ref
                        }
                        end++
                    }
                }
                i++
                if (i >= length) break
            }
        }
        if (end < loadQueue.size) {
            val toIndex = loadQueue.lastIndex
            // Removing from the highest index down keeps the remaining indices valid.
            if (end <= toIndex) for (i in toIndex downTo end) {
                loadQueue.removeAt(i)
            }
        }
    }

    companion object {
        private const val MSG_ON_FAILED = 0
        private const val MSG_TRY_LOAD = 1
        private const val MSG_REMOVE_CONTAINER = 2
        private const val MSG_SHOW_LASTPAGE_AD = 3
    }
}
