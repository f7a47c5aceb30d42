/*
 * Tests how CAS.buildManager initializes a MediationManager under Robolectric. start() builds a
 * manager for banner, interstitial and rewarded ads with the given id and test flag, then waits
 * for the completion listener's InitialConfiguration. reset() runs before each test and clears the
 * static testMode and the settings URL property. A test therefore either uses the bundled test
 * config or calls startServer() to point the loader at a SettingsServer. The tests cover the
 * deprecated entry points, test-device detection, caching of remote settings, persisted enabled
 * flags, load errors and integration validation.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.provider.Settings
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.await
import com.cleversolutions.remoteConfig
import com.cleversolutions.startSettingsServer
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.bidding.BiddingHelper
import com.cleversolutions.internal.mediation.MediationGlobals
import com.cleversolutions.internal.mediation.MediationManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import server.SettingsServer
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var server: SettingsServer? = null

    @Before
    fun reset() {
        // The test mode is fixed for the process by its first manager
        MediationGlobals::class.java.getDeclaredField("testMode").apply { isAccessible = true }.set(null, null)
        // Without the property the manager does not reach a test's server; startServer() sets it
        // again.
        System.clearProperty(RemoteSettingsLoader.URL_PROPERTY)
        // The bundled test config has no userIP: keep the bidding helper's IP lookup off the network
        BiddingHelper.userIp = "127.0.0.1"
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun startServer() {
        server = SettingsServer().also { System.setProperty(RemoteSettingsLoader.URL_PROPERTY, it.url) }
    }

    /**
     * result is set by the completion listener, so the !! holds after the wait; the pair gives the
     * manager and its configuration.
     */
    private fun start(id: String, test: Boolean = false): Pair<MediationManager, InitialConfiguration> {
        var result: InitialConfiguration? = null
        val manager = CAS.buildManager().withManagerId(id).withTestAdMode(test)
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
            .withCompletionListener { result = it }
            .initialize(activity)
        await { result != null }
        return manager to result!!
    }

    /**
     * Casts to MediationManagerImpl, so it throws for any other implementation.
     */
    private val MediationManager.config get() = (this as MediationManagerImpl).config

    @Test
    fun builderInitializesManager() {
        val (manager, config) = start("demo", test = true)
        assertNull(config.error)
        assertSame(manager, config.manager)
        // The newest initialized manager becomes CAS.manager.
        assertSame(manager, CAS.manager)

        var initialized = false
        @Suppress("DEPRECATION")
        CAS.initialize(activity, "demo", 2, true, object : OnInitializationListener {
            override fun onInitialization(success: Boolean, error: String?) {
                initialized = success && error == null
            }
        })
        await { initialized }
        @Suppress("DEPRECATION")
        val old = CAS.buildManager(activity).withEnabledAdTypes(1).withTestAdMode(true).initialize()
        assertSame(old, CAS.manager)
        assertTrue(old.isEnabled(AdType.Banner) && !old.isEnabled(AdType.Interstitial))
    }

    @Test
    fun testModeAppliesBundledConfigWithoutRequest() {
        // Test mode takes the bundled config named Test without any server.
        assertEquals("Test", start("demo", test = true).first.config.waterfallName)
        // Clears testMode again so that the second manager decides afresh.
        reset()
        // The device's ANDROID_ID, listed in testDeviceIDs, puts the manager in test mode even
        // with the flag off.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        CAS.settings.testDeviceIDs = setOf("device-1")
        val (manager, config) = start("demo")
        assertNull(config.error)
        assertEquals("Test", manager.config.waterfallName)
        // testDeviceIDs is process-wide and is emptied for later tests.
        CAS.settings.testDeviceIDs = emptySet()
    }

    @Test
    fun remoteSettingsAreCachedAndUnknownIdFails() {
        startServer()
        val (manager, config) = start("demo")
        assertNull(config.error)
        assertEquals("Demo remote", manager.config.waterfallName)

        var errorText: String? = null
        @Suppress("DEPRECATION")
        CAS.buildManager().withManagerId("unknown").withInitListener(object : OnInitializationListener {
            override fun onInitialization(success: Boolean, error: String?) {
                if (!success) errorText = error
            }
        }).initialize(activity)
        await { errorText != null }
        assertEquals("Manager ID not found", errorText)

        // The URL property still points at the stopped server; nulling server keeps @After from
        // stopping it twice.
        server!!.stop()
        server = null
        // demo was fetched once already, so its cached settings serve the manager with no update
        // failure logged.
        val (cached, cachedConfig) = start("demo")
        assertNull(cachedConfig.error)
        assertTrue(ShadowLog.getLogs().none { it.msg.startsWith("Update Remote settings failed") })
        assertEquals("Demo remote", cached.config.waterfallName)
        // other was never fetched, so without the server it fails with No connection.
        assertEquals("No connection", start("other").second.error)
    }

    @Test
    fun enabledFlagsArePersistedAndDisablingClearsOnlyItsFlag() {
        val (manager, _) = start("demo", test = true)
        manager.setEnabled(AdType.Interstitial, false)
        var done = false
        // Posting a marker to CASHandler and waiting for it gives the handler's queue a turn
        // before the flags are read.
        CASHandler.post { done = true }
        await { done }
        assertFalse(manager.isEnabled(AdType.Interstitial))
        assertTrue(manager.isEnabled(AdType.Banner) && manager.isEnabled(AdType.Rewarded))
        // A new manager with the same id reads the persisted flags.
        val next = start("demo", test = true).first
        assertFalse(next.isEnabled(AdType.Interstitial))
        assertTrue(next.isEnabled(AdType.Banner) && next.isEnabled(AdType.Rewarded))
    }

    @Test
    fun loadReportsEmptyWaterfallAndDisabledType() {
        startServer()
        val manager = start("empty").first
        // Synchronized because load callbacks may arrive off the test thread.
        val errors = Collections.synchronizedList(ArrayList<String?>())
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {}
            override fun onAdFailedToLoad(type: AdType, error: String?) {
                errors.add("$type $error")
            }
        })
        manager.loadInterstitial()
        await { errors.size == 1 }
        assertEquals("Interstitial No Fill", errors[0])
        manager.setEnabled(AdType.Rewarded, false)
        manager.loadRewardedAd()
        await { errors.size == 2 }
        // A disabled type fails at once with this message instead of loading.
        assertEquals("Rewarded Manager is disabled", errors[1])
    }

    @Test
    fun validateIntegrationReportsAMissingKey() {
        assertEquals("2.9.2-rc1", CAS.getSDKVersion())
        // Fresh adapters read their keys from this config, whose Dorlebex entry has no Token
        MediationGlobals::class.java.getDeclaredField("loadedAdapters").apply { isAccessible = true }.set(null, null)
        // The Dorlebex entry carries only AppID, so the adapter's check reports the token rule.
        server = startSettingsServer(mapOf("noToken" to remoteConfig(listOf(1f),
            """{"net": "Dorlebex", "label": "", "settings": "{\"AppID\": \"20514\"}"}""")))
        start("noToken")
        CAS.validateIntegration(activity)
        val logs = { ShadowLog.getLogsForTag("CAS").map { it.msg } }
        // Waits for the summary line before looking for the adapter's line.
        await { logs().any { it.startsWith("Integration of CAS 2.9.2-rc1 has ") } }
        assertTrue(logs().contains("Integration: [Dorlebex] App Token must have 1-48 size"))
    }
}
