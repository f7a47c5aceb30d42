/*
 * Fans IronSource's demand-only interstitial and rewarded callbacks out to the agents that
 * createAgent made, one per instance id. Each callback looks up its agent by instance id and
 * forwards the event. Callbacks for unknown ids are ignored. Each agent loads or shows only
 * through the IronSource static API keyed by its instance id. The agent classes are private, so
 * agents come only from createAgent.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

internal class IronSourceListener : ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener {

    /**
     * Keyed by instance id. Keys are nullable to match the SDK callbacks, which pass a nullable
     * id.
     */
    private val interstitialAgents = LinkedHashMap<String?, MediationAgent>()
    private val rewardedAgents = LinkedHashMap<String?, MediationAgent>()

    /**
     * Type 2 makes an interstitial agent and any other type makes a rewarded one. The map write is
     * done inside CASHandler.main. Registering the same id again replaces the earlier agent, so
     * later callbacks go to the new one.
     */
    fun createAgent(id: String, type: Int): MediationAgent {
        val agent = if (type == 2) {
            InterstitialAgent(id)
        } else RewardedVideoAgent(id)
        CASHandler.main {
            (if (type == 2) {
                interstitialAgents
            } else rewardedAgents)[id] = agent
        }
        return agent
    }

    override fun onInterstitialAdReady(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        interstitialAgents[instanceId]?.also {
            it.handleLoadError(error)
        }
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdShown()
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdClosed()
    }

    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        // A null error is reported as "Empty error".
        interstitialAgents[instanceId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onInterstitialAdClicked(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdClicked()
    }


    // IronSource Rewarded Video events
    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        rewardedAgents[instanceId]?.also {
            it.handleLoadError(error)
        }
    }

    override fun onRewardedVideoAdOpened(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdShown()
    }

    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        // The Rewarded Video ad was watched completely
        rewardedAgents[instanceId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdClosed()
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
        rewardedAgents[instanceId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onRewardedVideoAdClicked(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdClicked()
    }

    /**
     * Rewarded agent. It cannot be shown offline, and its creative identifier is the instance id.
     */
    private class RewardedVideoAgent(private val instanceId: String) : MediationAgent() {

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun isShowWithoutNetwork() = false

        override fun getCreativeIdentifier() = instanceId

        /**
         * If IronSource already holds a ready video for this id, reports it loaded at once instead
         * of loading again. The result of a real load arrives through the listener above.
         */
        override fun requestAd() {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                onAdLoaded()
            } else IronSource.loadISDemandOnlyRewardedVideo(findActivity(), instanceId)
        }

        override fun showAd() {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                (context as? Activity)?.also {
                    ContextProvider.getInstance().updateActivity(it)
                }
                IronSource.showISDemandOnlyRewardedVideo(instanceId)
            } else showFailed("Ad Not Ready")
        }
    }

    /**
     * Interstitial agent. It follows the same load and show rules as the rewarded agent, using the
     * interstitial readiness check.
     */
    private class InterstitialAgent(private val instanceId: String) : MediationAgent() {

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun isShowWithoutNetwork() = false

        override fun getCreativeIdentifier() = instanceId

        /**
         * A ready interstitial for this id is reported loaded without a new request.
         */
        override fun requestAd() {
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                onAdLoaded()
            } else {
                IronSource.loadISDemandOnlyInterstitial(findActivity(), instanceId)
            }
        }

        /**
         * Shows only when the SDK reports the interstitial ready, otherwise fails with "Ad Not
         * Ready".
         */
        override fun showAd() {
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                (context as? Activity)?.also {
                    ContextProvider.getInstance().updateActivity(it)
                }
                IronSource.showISDemandOnlyInterstitial(instanceId)
            } else showFailed("Ad Not Ready")
        }

    }
}
