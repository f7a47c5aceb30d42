/*
 * Tests the PSVTarget ads of TargetAdController through a MediationManager under Robolectric. A
 * settings server per test instance serves three manager ids: promo with one entry, levels with
 * six, and invalid with an entry whose settings are an empty object. start() sets loadingMode,
 * builds and waits for the manager, records its load events in loads and cycles the host. Each
 * fullscreen show starts InterstitialAdActivity over the host; openAd() builds it from the
 * captured intent, tap() clicks its children and close() ends it. RecordingCallback keeps the
 * AdCallback events in ads, and tearDown restores demoMode and the static CAS.settings that the
 * tests change.
 */
package com.cleversolutions.targetad

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.RecordingCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.await
import com.cleversolutions.drainWorker
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.ConfigProvider
import com.cleversolutions.internal.ErrorAgent
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationGlobals
import com.cleversolutions.psvTarget
import com.cleversolutions.remoteConfig
import com.cleversolutions.startSettingsServer
import com.cleversolutions.targetad.views.InterstitialAdActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CrossPromoAdsTest {
    private val server = startSettingsServer(mapOf("promo" to remoteConfig(listOf(2f), psvTarget("a")),
        // Six networks make the levels count: the level 1 entry goes first
        "levels" to remoteConfig(listOf(0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 2f),
            psvTarget("a"), psvTarget("b"), psvTarget("c"), psvTarget("d"), psvTarget("e"), psvTarget("f", 1)),
        "invalid" to remoteConfig(listOf(1f), psvTarget("x", settings = "{}"))))
    /**
     * demoMode is static; its value at construction is kept in demo and written back in tearDown
     * because one test switches it.
     */
    private val demoMode = TargetAdController::class.java.getDeclaredField("demoMode").apply { isAccessible = true }
    private val demo = demoMode.get(null)
    /**
     * The host is set up, so it is already resumed when start() and the shows run.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * Synchronized because load callbacks may arrive off the test thread; entries read loaded
     * <type> or failed <type> <error>.
     */
    private val loads = Collections.synchronizedList(ArrayList<String>())
    private val ads = RecordingCallback()

    @After
    fun tearDown() {
        server.stop()
        demoMode.set(null, demo)
        CAS.settings.run {
            loadingMode = 0
            interstitialInterval = 0
            allowInterstitialAdsWhenVideoCostAreLower = false
            debugMode = false
            mutedAdSounds = false
            bannerRefreshInterval = 30
        }
    }

    private fun start(loadingMode: Int, id: String = "promo"): MediationManager {
        // Set before the manager is built so that it loads in this mode from the start.
        CAS.settings.loadingMode = loadingMode
        // ready turns true on any completion, whether successful or not.
        var ready = false
        val manager = CAS.buildManager().withManagerId(id)
            .withCompletionListener { ready = true }.initialize(host.get())
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loads.add("loaded $type") }
            override fun onAdFailedToLoad(type: AdType, error: String?) { loads.add("failed $type $error") }
        })
        await { ready }
        host.pause().resume()
        return manager
    }

    /** The ad activity the last show started over the host, opened as the system would. */
    private fun openAd(): ActivityController<InterstitialAdActivity> {
        // The intent is saved inside the poll because nextStartedActivity removes it; the host
        // then pauses, as the system would when the ad covers it.
        var intent: Intent? = null
        await { shadowOf(host.get()).nextStartedActivity?.also { intent = it } != null }
        assertEquals(InterstitialAdActivity::class.java.name, intent!!.component!!.className)
        host.pause()
        return Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup()
    }

    /**
     * Clicks a child of the ad's root view: 0 is the ad body, which opens the target URL, and 1
     * closes the ad.
     */
    private fun ActivityController<InterstitialAdActivity>.tap(child: Int) =
        (get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(child).performClick()

    /**
     * Idles one second before the close tap, then replays the system's order: the ad pauses, the
     * host resumes, and only then is the ad stopped and destroyed.
     */
    private fun close(ad: ActivityController<InterstitialAdActivity>) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ad.tap(1)
        assertTrue(ad.get().isFinishing)
        ad.pause()
        host.resume()
        ad.stop().destroy()
    }

    @Test
    fun interstitialShowsClicksClosesAndReloadsOnlyInAutoMode() {
        // Starts in loadingMode 5 with a manual load; the mode is switched later to compare what
        // follows a close.
        val manager = start(5)
        manager.loadInterstitial()
        // Exactly one load event, so nothing failed on the way.
        await { loads == listOf("loaded Interstitial") }
        assertTrue(manager.isInterstitialReady)

        CAS.settings.loadingMode = 0
        manager.showInterstitial(host.get(), ads)
        val ad = openAd()
        // Tapping the body reports clicked and opens the target URL in a new activity.
        ad.tap(0)
        await { ads.events.size == 2 }
        assertEquals("https://example.com/a", shadowOf(ad.get()).nextStartedActivity.dataString)
        close(ad)
        // With loadingMode 0, the close is followed by a second load.
        await { ads.events.size == 4 && loads.size == 2 }
        assertEquals(listOf("shown Interstitial PSVTarget 2.0", "clicked", "complete", "closed"), ads.events)

        CAS.settings.loadingMode = 5
        manager.showInterstitial(host.get(), ads)
        // With loadingMode 5 no load follows, so the third load event is a No Fill failure and no
        // interstitial is ready.
        close(openAd())
        await { loads.size == 3 }
        assertEquals("failed Interstitial No Fill", loads[2])
        assertFalse(manager.isInterstitialReady)
    }

    @Test
    fun aLoadedAgentOutlivesTheRequestTimeoutAndLoadsAgainAfterItsShow() {
        val manager = start(0)
        // A fifth of ConfigProvider.getRequestTimeout() plus 1000 ms; for example, a timeout of
        // 10000 gives 3000 ms.
        val pastTimeout = Duration.ofMillis(ConfigProvider.getRequestTimeout() / 5 + 1000)
        await { manager.isInterstitialReady }
        shadowOf(Looper.getMainLooper()).idleFor(pastTimeout)
        drainWorker()
        // The first agent of the interstitial list is still Loaded after the looper moved past
        // that time.
        assertEquals("Loaded", manager.getInternalRef(AdType.Interstitial, false, null)!!.second[0]!!.status)
        // Two rounds of show, close and wait each add shown, complete and closed.
        repeat(2) {
            await { manager.isInterstitialReady }
            manager.showInterstitial(host.get(), ads)
            close(openAd())
            shadowOf(Looper.getMainLooper()).idleFor(pastTimeout)
            drainWorker()
        }
        await { ads.events.size == 6 }
        assertEquals(List(2) { listOf("shown Interstitial PSVTarget 2.0", "complete", "closed") }.flatten(), ads.events)
    }

    @Test
    fun showFailuresAndLastPageAd() {
        val manager = start(5)
        manager.loadInterstitial()
        await { loads.size == 1 }
        // A show while the type is disabled gives the first failure; after re-enabling, the loaded
        // ad shows.
        manager.setEnabled(AdType.Interstitial, false)
        manager.showInterstitial(host.get(), ads)
        manager.setEnabled(AdType.Interstitial, true)
        manager.showInterstitial(host.get(), ads)
        val ad = openAd()
        // A show over the open ad activity is refused because an ad is already on screen.
        manager.showInterstitial(ad.get(), ads)
        await { ads.events.size == 3 }
        close(ad)
        // With an interval of 100 right after an impression, the next show is refused.
        CAS.settings.interstitialInterval = 100
        manager.showInterstitial(host.get(), ads)
        await { ads.events.size == 6 }
        CAS.settings.interstitialInterval = 0
        // A paused host refuses the show.
        host.pause()
        manager.showInterstitial(host.get(), ads)
        await { ads.events.size == 7 }
        host.resume()
        // Mode 5 did not reload after the close, so the last plain show finds No Fill.
        manager.showInterstitial(host.get(), ads)
        await { ads.events.size == 8 }
        assertEquals(listOf("failed Manager is disabled", "shown Interstitial PSVTarget 2.0",
            "failed Another ad is already displayed", "complete", "closed",
            "failed Interval between impressions has not yet passed", "failed Application is paused",
            "failed No Fill"), ads.events)

        // Content with an empty URL is not accepted, so the getter returns null.
        manager.lastPageAdContent = LastPageAdContent("Our app", "Open it", "")
        assertNull(manager.lastPageAdContent)
        manager.lastPageAdContent = LastPageAdContent("Our app", "Open it", "https://example.com/page")
        // With last-page content, the show succeeds with a LastPage ad at cpm 0.0 in a dialog, and
        // dismissing the dialog adds two more events.
        manager.showInterstitial(host.get(), ads)
        await { ads.events.size == 9 }
        ShadowDialog.getLatestDialog().dismiss()
        await { ads.events.size == 11 }
        assertEquals("shown Interstitial LastPage 0.0", ads.events[8])
    }

    @Test
    fun rewardedCompletesOnlyWhenWatchedAndInterstitialStandsIn() {
        val manager = start(5)
        manager.loadRewardedAd()
        await { loads.size == 1 }
        // The first rewarded ad is closed at once, before its reward, so only shown and closed are
        // recorded.
        manager.showRewardedAd(host.get(), ads)
        close(openAd())
        manager.loadRewardedAd()
        await { ads.events.size == 2 && manager.isRewardedAdReady }
        manager.showRewardedAd(host.get(), ads)
        val ad = openAd()
        // Idling for REWARD_DELAY before closing earns the reward, which shows up as complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAdActivity.REWARD_DELAY))
        close(ad)
        // No rewarded ad is loaded after the second show in mode 5, so with this setting
        // showRewardedAd shows the loaded interstitial instead.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        manager.loadInterstitial()
        await { manager.isInterstitialReady }
        manager.showRewardedAd(host.get(), ads)
        close(openAd())
        await { ads.events.size == 8 }
        assertEquals(listOf("shown Rewarded PSVTarget 2.0", "closed", "shown Rewarded PSVTarget 2.0", "complete",
            "closed", "shown Interstitial PSVTarget 2.0", "complete", "closed"), ads.events)
    }

    @Test
    fun appReturnAdsShowUnlessSkippedOrDisabled() {
        // The host started before the tracker followed the app
        ActivityTracker::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 1)
        val manager = start(0)
        await { manager.isInterstitialReady }
        // Each stop and start of the host counts as leaving the app and returning to it.
        manager.enableAppReturnAds(ads)
        drainWorker()
        host.pause().stop().start().resume()
        // The first return shows an ad, which is then closed.
        close(openAd())
        // Skipping covers the next return only, and disabling covers the one after it; no activity
        // starts on either return.
        manager.skipNextAppReturnAds()
        drainWorker()
        host.pause().stop().start().resume()
        manager.disableAppReturnAds()
        drainWorker()
        host.pause().stop().start().resume()
        drainWorker()
        assertNull(shadowOf(host.get()).nextStartedActivity)
        // The three events come from the one ad that was shown.
        await { ads.events.size == 3 }
    }

    @Test
    fun higherLevelGoesFirstAndFloorEndsThePass() {
        val manager = start(0, "levels")
        await { loads.contains("loaded Interstitial") }
        val statuses = manager.getInternalRef(AdType.Interstitial, false, null)!!.second
        // "f" filled at 2.0 on the first pass; "a" at 0.5 is under that floor and ends the second pass
        assertEquals(listOf("Awake", null, null, null, null, "Loaded"), statuses.map { it?.status })
        // The cpm of the level 1 entry.
        assertEquals(2.0, statuses[5]!!.cpm, 0.0)
    }

    @Test
    fun invalidConfigGivesErrorAgentAndRetriesWithGrowingDelay() {
        // Demo mode is off so that the invalid settings are read as they are; it is turned on
        // again at the end for readContent.
        TargetAdController.setDemoMode(false)
        CAS.settings.debugMode = true
        val manager = start(0, "invalid")
        await { loads.contains("failed Interstitial Invalid configuration") }
        // The failing entry stays in the list as an ErrorAgent with this status.
        val agent = manager.getInternalRef(AdType.Interstitial, false, null)!!.second[0]
        assertTrue(agent is ErrorAgent && agent.status == "Invalid config")
        val retries = { ShadowLog.getLogsForTag("CAS").map { it.msg }.filter { it.startsWith("Interstitial Wait of automatic") } }
        // The first retry waits 5000 ms; after the worker drains and the looper moves five seconds
        // on, the second retry waits 10000 ms, twice as long.
        await { retries().size == 1 }
        drainWorker()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        await { retries().size == 2 }
        assertEquals(listOf("Interstitial Wait of automatic request after 5000 millis",
            "Interstitial Wait of automatic request after 10000 millis"), retries())
        // A number in a text field reads as its text; a JSON null counts as missing
        val numbered = TargetAdController.readContent(MediationInfoData("PSVTarget", settings = """{"title": 7, "url": "https://example.com/7"}"""))
        assertEquals("7", numbered.title)
        TargetAdController.setDemoMode(true)
        // In demo mode, a null title is replaced by Test Ad.
        assertEquals("Test Ad", TargetAdController.readContent(MediationInfoData("PSVTarget", settings = """{"title": null}""")).title)
    }

    @Test
    fun bannerViewReportsToListenerAndRefreshesAfterInterval() {
        val manager = start(0)
        // Set before the banner is attached, so its ad is replaced after 10 seconds.
        CAS.settings.bannerRefreshInterval = 10
        val events = Collections.synchronizedList(ArrayList<String>())
        val banner = CASBannerView(host.get())
        banner.setAdListener(object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events.add("loaded") }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events.add("failed $error") }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events.add("presented ${info.network}") }
            override fun onAdViewClicked(view: CASBannerView) { events.add("clicked") }
        })
        // Attaching the banner starts its load; the first ad brings loaded and then presented.
        host.get().setContentView(banner)
        await { events.size == 2 }
        val first = banner.getChildAt(0)
        first.performClick()
        await { events.size == 3 }
        // Nine seconds on, the same child is still shown; the tenth second brings a new ad with
        // loaded and presented again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertSame(first, banner.getChildAt(0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { events.size == 5 }
        assertNotSame(first, banner.getChildAt(0))
        // With banners disabled, the next load fails with this error.
        manager.setEnabled(AdType.Banner, false)
        banner.loadNextAd()
        await { events.size == 6 }
        assertEquals(listOf("loaded", "presented PSVTarget", "clicked", "loaded", "presented PSVTarget",
            "failed Manager is disabled"), events)
    }

    @Test
    fun debugAndMuteSettingsReachLoadedAdapters() {
        val manager = start(0)
        await { manager.isInterstitialReady }
        val changes = Collections.synchronizedList(ArrayList<String>())
        // A recording adapter, marked initialized first, is put into the static adapters map under
        // its network name and removed in finally so that later tests do not see it.
        val recorder = object : MediationAdapter("HyprMX") {
            override fun initMain() {}
            override fun onDebugModeChanged(isDebugMode: Boolean) { changes.add("debug $isDebugMode") }
            override fun onMuteAdSoundsChanged(muted: Boolean) { changes.add("muted $muted") }
        }
        recorder.onInitialized(true, "")
        val adapters = MediationGlobals.adapters as MutableMap<String, MediationAdapter>
        adapters["HyprMX"] = recorder
        try {
            CAS.settings.debugMode = true
            CAS.settings.mutedAdSounds = true
            // After draining the worker, each change has arrived once, debug first.
            drainWorker()
            assertEquals(listOf("debug true", "muted true"), changes)
        } finally {
            adapters.remove("HyprMX")
        }
        // The cross-promo adapter the manager loaded logs in debug mode
        manager.showInterstitial(host.get(), ads)
        val ad = openAd()
        ad.tap(0)
        close(ad)
        // The body tap logged the URL that the cross-promo adapter opened.
        assertTrue(ShadowLog.getLogsForTag("CAS").any { it.msg == "[PSVTarget] Open https://example.com/a" })
    }
}
