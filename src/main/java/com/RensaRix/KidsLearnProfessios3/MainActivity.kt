package com.RensaRix.KidsLearnProfessios3

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.testsuit.CASTestActivity

/**
 * The app's start: initializes the mediation manager and opens the test suite. The activity stays
 * below the test suite and keeps the manager, which the SDK holds only weakly.
 */
class MainActivity : Activity() {

    lateinit var manager: MediationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager id is the application id, so the manager is bound to this app's own package.
        manager = CAS.buildManager()
            .withManagerId(BuildConfig.APPLICATION_ID)
            .initialize(this)
        // The debugger opens only after initialize has returned the manager it shows.
        CASTestActivity.openDebugger(this, manager)
    }
}
