package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * Shows an interstitial ad of one manager when the user returns to the app from the background.
 */
internal object AppReturnManager {
    /**
     * Weak, so a released manager simply ends return ads.
     */
    private var managerRef = WeakReference<MediationManagerImpl>(null)
    private var callback: AdCallback? = null
    private var skipNext = false

    fun setAppReturnAds(manager: MediationManagerImpl, callback: AdCallback) {
        managerRef = WeakReference(manager)
        this.callback = callback
        // A new setup drops a skip pending from before.
        skipNext = false
    }

    fun disableAppReturnAds(manager: MediationManagerImpl) {
        // Only the manager that set return ads can turn them off.
        if (managerRef.get() != manager) return
        managerRef = WeakReference(null)
        callback = null
    }

    fun skipNextAppReturnAds() {
        skipNext = true
    }

    fun onAppReturned(activity: Activity) {
        val manager = managerRef.get() ?: return
        // A skip is consumed by one return.
        if (skipNext) {
            skipNext = false
            DebugLogger.d("App return ad skipped")
            return
        }
        // Shown once the returning activity has resumed, not while it only started
        CASHandler.main { manager.showInterstitial(activity, callback) }
    }
}
