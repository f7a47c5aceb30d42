package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationManagerImpl

/**
 * Ad events of the manager in the debug log: impressions, clicks, closes, failures and the
 * enabled flags at a show.
 */
internal object AdEventLogger {
    /**
     * Only the last registered manager's ID is kept; events of every manager carry it.
     */
    private var managerId = ""

    fun register(manager: MediationManagerImpl) {
        managerId = manager.getManagerID()
    }

    fun logEvent(adTypeName: String, event: String) {
        // Verbose, so printed only in debug mode.
        DebugLogger.v("Event [$managerId] $adTypeName $event")
    }

    fun logEvent(agent: MediationAgent, action: String, waterfallName: String, withFlags: Boolean) {
        logEvent(agent.adType.name, "$action [${agent.network}] in $waterfallName" + if (withFlags) " with flags" else "")
    }

    fun logFlags(agent: MediationAgent, flags: Int) {
        // Flags are printed in binary, e.g. 5 prints 101.
        logEvent(agent.adType.name, "Flags ${flags.toString(2)} [${agent.network}]")
    }
}
