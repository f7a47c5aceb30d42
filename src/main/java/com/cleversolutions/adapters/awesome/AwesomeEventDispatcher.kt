/*
 * Routes events from the single static SAVideoAd listener to the interstitial agent registered for
 * each placement id. register stores the agent, installs this object as listener, then reports an
 * already available ad or starts a load.
 */
package com.cleversolutions.adapters.awesome

import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAVideoAd

internal object AwesomeEventDispatcher : SAInterface {

    private val agents = mutableMapOf<Int, AwesomeInterstitialAgent>()

    fun register(agent: AwesomeInterstitialAgent) {
        // A later agent with the same placement id replaces the earlier one.
        agents[agent.placementId] = agent
        SAVideoAd.setListener(this)
        if (SAVideoAd.hasAdAvailable(agent.placementId)) {
            agent.onAdLoaded()
        } else {
            SAVideoAd.load(agent.placementId, agent.findActivity())
        }
    }

    override fun onEvent(id: Int, event: SAEvent?) {
        val ad = agents[id]
        if (ad == null) {
            // Unknown ids yield one warning, logged through the first registered agent.
            for ((_, agent) in agents) {
                agent.warning("Event ${event?.name} ignored for placement: $id")
                break
            }
        } else {
            ad.onEvent(id, event)
        }
    }

}
