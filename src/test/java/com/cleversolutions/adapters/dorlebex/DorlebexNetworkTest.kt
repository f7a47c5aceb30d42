/*
 * Runs the DorlebexAdapter and its agents under Robolectric against a MediationManager whose
 * remote settings come from a local SettingsServer. manager() clears the static testMode, points
 * RemoteSettingsLoader at the server and waits until initialization succeeds. The fullscreen tests
 * then take the HtmlAdView that the load created for the ad type. They drive it with
 * notifyIsAdReady, onRewarded and onInvokeCloseClick while callback and the banner container
 * append to events. Banner tests read the private htmlView of a DorlebexBannerView by reflection,
 * and the last tests start adapters directly to check SDK start-up and settings validation.
 */
package com.cleversolutions.adapters.dorlebex

import com.cleversolutions.adapters.DorlebexAdapter
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationGlobals
import com.dorlebex.StandIn
import com.dorlebex.StandIn.page
import com.dorlebex.sdk.api.DorlebexAdFormat
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.ui_views.html_view.HtmlAdView
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewManager
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.DorlebexBannerView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import server.SettingsServer

@RunWith(RobolectricTestRunner::class)
// The ad server stand-in speaks TLS through the JDK; com/dorlebex/robolectric.properties does not reach this package.
@ConscryptMode(ConscryptMode.Mode.OFF)
class DorlebexNetworkTest {
    /**
     * One activity per test instance, shared by manager(), the page lookups and every show call.
     */
    private val activity = StandIn.activity()
    private val settingsServer = SettingsServer()
    /**
     * Every callback appends here in arrival order, and the tests compare whole lists, so a new or
     * missing callback changes the result; JUnit builds a new instance for each test, so each test
     * starts with an empty list.
     */
    private val events = mutableListOf<String>()

    @After
    fun stop() = settingsServer.stop()

    /** A manager whose remote settings list only the Dorlebex network, with the stand-in's publisher. */
    private fun manager(): MediationManager {
        // The value is discarded: only the read runs, and it runs before the manager is built.
        StandIn.server
        // Clearing the static testMode lets this manager settle it again instead of keeping what
        // an earlier test's manager fixed.
        MediationGlobals::class.java.getDeclaredField("testMode").apply { isAccessible = true }.set(null, null)
        // Must be set before initialize so that the settings request goes to this test's server.
        System.setProperty(RemoteSettingsLoader.URL_PROPERTY, settingsServer.url)
        // ready turns true only on a completion with no error, so a failed initialization leaves
        // the waitUntil below waiting.
        var ready = false
        val manager = CAS.buildManager().withManagerId("dorlebex")
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
            .withCompletionListener { ready = it.error == null }.initialize(activity)
        StandIn.waitUntil { ready }
        return manager
    }

    /**
     * onClicked records nothing, so clicks never appear in the expected lists.
     */
    private val callback = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) { events += "shown" }
        override fun onShowFailed(message: String) { events += "show failed" }
        override fun onClicked() {}
        override fun onComplete() { events += "complete" }
        override fun onClosed() { events += "closed" }
    }

    /** A new manager and the page of its next fullscreen ad of the type (the manager may load it by itself). */
    private fun managerAndPage(type: DorlebexAdFormat.AdType, load: (MediationManager) -> Unit): Pair<MediationManager, HtmlAdView> {
        // The view cached before the load, or null; the wait below compares by identity so that a
        // page left by an earlier test is not taken as the new one.
        val old = HtmlViewManager.takeViewForType(activity, type)
        val manager = manager()
        load(manager)
        StandIn.waitUntil { HtmlViewManager.takeViewForType(activity, type).let { it != null && it !== old } }
        // The view is looked up once more and wrapped by page() to reach its page callbacks.
        return manager to page(HtmlViewManager.takeViewForType(activity, type))
    }

    @Test
    fun interstitialLoadsShowsClosesAndASecondShowIsRefused() {
        val (manager, page) = managerAndPage(DorlebexAdFormat.AdType.INTERSTITIAL) { it.loadInterstitial() }
        // Reporting the page ready with an empty JSON object is what lets the manager report the
        // interstitial ready.
        page.notifyIsAdReady(true, "{}")
        StandIn.waitUntil { manager.isInterstitialReady }
        manager.showInterstitial(activity, callback)
        StandIn.waitUntil { events.isNotEmpty() }
        // Shown again while the first ad is still open, which yields show failed as the second
        // event.
        manager.showInterstitial(activity, callback)
        StandIn.waitUntil { events.size == 2 }
        // Only the close click ends the ad, and it brings complete before closed.
        page.onInvokeCloseClick()
        StandIn.waitUntil { "closed" in events }
        assertEquals(listOf("shown", "show failed", "complete", "closed"), events)
    }

    @Test
    fun rewardedReportsTheRewardAndTheClose() {
        val (manager, page) = managerAndPage(DorlebexAdFormat.AdType.REWARDED_VIDEO) { it.loadRewardedAd() }
        page.notifyIsAdReady(true, "{}")
        StandIn.waitUntil { manager.isRewardedAdReady }
        manager.showRewardedAd(activity, callback)
        StandIn.waitUntil { events.isNotEmpty() }
        // The reward comes before the close, so complete precedes closed; no show failure is
        // expected here.
        page.onRewarded()
        page.onInvokeCloseClick()
        StandIn.waitUntil { "closed" in events }
        assertEquals(listOf("shown", "complete", "closed"), events)
    }

    @Test
    fun bannerLoadsAndAttachesInTheContainer() {
        // The returned manager is not kept; bannerAgent() reaches it through CAS.manager.
        manager()
        // onLayout is left empty; only the load callbacks are recorded.
        val container = object : AdContainer(activity) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdFailed(error: AdError) { events += "failed" }
        }
        container.loadNextAd()
        // bannerAgent() stays null until the container's request creates the agent, and the
        // agent's view appears later still.
        StandIn.waitUntil { bannerAgent()?.view != null }
        val view = bannerAgent()!!.view as DorlebexBannerView
        val html = html(view)
        StandIn.pageUp(html)
        // A successful load callback from the page reaches the container as onAdLoaded, and the
        // view is then placed inside the container.
        page(html).invokeJavaBannerLoad(true, "")
        StandIn.waitUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertTrue(view.parent != null)
        page(html).invokeJavaBannerShow(true, "")
        // The show callback from the page is what sets isShowing.
        StandIn.waitUntil { view.isShowing }
    }

    private fun html(view: Any?) = DorlebexBannerView::class.java.getDeclaredField("htmlView").apply { isAccessible = true }.get(view) as HtmlAdView

    @Test
    fun bannerNoFillAndErrorsReportAsSuchAndTwoErrorsInARowBackOff() {
        manager()
        // An agent built without the manager, so its message, loadCode, view and timing fields can
        // be read straight after each step.
        val agent = DorlebexBannerAgent()
        agent.beginRequest()
        StandIn.idle()
        StandIn.pageUp(html(agent.view))
        page(html(agent.view)).invokeJavaBannerLoad(true, "")
        StandIn.idle()
        // a later page error is no load failure of the loaded banner
        page(html(agent.view)).resize(0f, 0f)
        StandIn.idle()
        assertEquals(null to true, agent.message to agent.isAdCached())
        // A new request answered with no offers sets the message and loadCode asserted below.
        agent.beginRequest()
        StandIn.idle()
        agent.onBannerNoOffers()
        assertEquals("No Fill" to 3, agent.message to agent.loadCode)
        // Two failed page loads in a row; after the second, the agent reports Session ignored,
        // drops its view and holds a large negative lastResponseTime.
        repeat(2) {
            agent.beginRequest()
            StandIn.idle()
            StandIn.pageUp(html(agent.view))
            page(html(agent.view)).invokeJavaBannerLoad(false, "No banner data")
            StandIn.idle()
        }
        assertEquals("Session ignored", agent.message)
        assertTrue(agent.view == null && agent.lastResponseTime < -500_000)
    }

    /**
     * The DorlebexBannerAgent in the manager's banner list for size BANNER, or null while none
     * exists.
     */
    private fun bannerAgent() = CAS.manager!!.getInternalRef(AdType.Banner, false, AdSize.BANNER)
        ?.second?.filterIsInstance<DorlebexBannerAgent>()?.firstOrNull()

    /**
     * Builds an adapter from JSON settings carrying StandIn.PUBLISHER and the given token, starts
     * it and idles so its start-up can report.
     */
    private fun started(token: String) = DorlebexAdapter().apply {
        prepareSettings(MediationInfoData("Dorlebex", settings = "{\"AppID\":\"${StandIn.PUBLISHER}\",\"Token\":\"$token\"}"))
        initialize()
        StandIn.idle()
    }

    @Test
    fun aSecondStartSucceedsAtOnceAndAnInitFailureReachesTheAdapter() {
        manager()
        // With the SDK already started here, the second adapter counts as initialized right after
        // initialize().
        StandIn.initSdk(activity)
        val second = started(StandIn.TOKEN)
        assertTrue(second.isInitialized)
        // one more start must not register on the bus again (EventBus would throw)
        DorlebexAdapter::class.java.getDeclaredMethod("initMain").apply { isAccessible = true }.invoke(second)
        // Unregisters the test adapter so that later bus events do not reach it.
        EventBus.getDefault().unregister(second)
        // Resetting the SDK's static initialised flag makes the next start run a real init, which
        // fails on the wrong token.
        DorlebexSDK::class.java.getDeclaredField("initialised").apply { isAccessible = true }.set(null, false)
        try {
            val failed = started("wrong-token")
            // The adapter's state reaches 3 once the failure has been delivered; errorMessage then
            // holds the SDK's text.
            StandIn.waitUntil { failed.state == 3 }
            assertEquals("Validation exception", failed.errorMessage)
            EventBus.getDefault().unregister(failed)
        } finally {
            // the real init's event brings the manager's adapter, which heard the failure too, back
            StandIn.initSdk(activity)
        }
    }

    @Test
    fun settingsAreVerifiedAndSmallBannersRefused() {
        // Builds a fresh adapter with the given settings and returns its verification text.
        fun verify(settings: String) = DorlebexAdapter().run {
            prepareSettings(MediationInfoData("Dorlebex", settings = settings))
            getVerifyError()
        }
        assertEquals("", verify("{\"AppID\":\"20514\",\"Token\":\"t\"}"))
        // Each following case breaks one rule: a non-integer AppID, a 49-character token against
        // the 1-48 range, and no AppID at all.
        assertEquals("App Id must be an integer", verify("{\"AppID\":\"20a\",\"Token\":\"t\"}"))
        assertEquals("App Token must have 1-48 size", verify("{\"AppID\":\"1\",\"Token\":\"${"t".repeat(49)}\"}"))
        assertEquals("App Id is empty", verify("{}"))
        // A medium rectangle makes initBanner throw NotImplementedError, which runCatching
        // captures instead of failing the test.
        val refused = runCatching { DorlebexAdapter().initBanner(MediationInfoData("Dorlebex"), AdSize.MEDIUM_RECTANGLE) }
        assertTrue(refused.exceptionOrNull() is NotImplementedError)
    }
}
