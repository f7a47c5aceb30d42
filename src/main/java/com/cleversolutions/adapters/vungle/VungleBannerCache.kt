/*
 * Holds state shared by all Vungle banner agents. It keeps a map from placement id to a weak
 * reference to the agent last registered for it. It also provides a helper that turns a
 * VungleException code into an onAdFailedToLoad call on any mediation agent.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference

// Last loaded banner agent for each placement
val bannerCache = HashMap<String, WeakReference<VungleBannerAgent>?>()

fun reportLoadError(agent: MediationAgent, ex: VungleException?) {
    // A null exception reports "Unknown error" with code 0, the same as any unlisted exception
    // code.
    if (ex == null) {
        agent.onAdFailedToLoad("Unknown error", 0)
        return
    }
    // Codes are grouped so that each group shares one message and code, and some groups add a
    // float argument. For example, code 8 yields "Instance already presenting or loading", 0 and
    // 5f.
    when (ex.exceptionCode) {
        1 ->
            agent.onAdFailedToLoad("No Fill", 3)
        3, 5, 12, 13, 17, 18, 19, 28, 29, 30, 34, 35, 36 ->
            agent.onAdFailedToLoad(ex.localizedMessage, 6, 360f)
        4, 37 ->
            agent.onAdFailedToLoad("Ad Expired", 1001, 0f)
        6, 7, 9, 16 ->
            agent.onAdFailedToLoad("Not initialized", 0)
        8 ->
            agent.onAdFailedToLoad("Instance already presenting or loading", 0,
                5f)
        10, 25 ->
            agent.onAdFailedToLoad("Operation canceled", 0)
        11, 20, 23, 24, 33, 38 ->
            agent.onAdFailedToLoad("No connection", 2, 10f)
        14, 21, 22, 26 ->
            agent.onAdFailedToLoad("Server error", 2)
        15 ->
            agent.onAdFailedToLoad("Already playing", 0)
        27, 31, 32 ->
            agent.onAdFailedToLoad("WebView Error", 0)
        else ->
            agent.onAdFailedToLoad("Unknown error", 0)
    }
}
