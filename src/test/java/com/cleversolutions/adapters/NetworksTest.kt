package com.cleversolutions.adapters

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.bidding.NetworkBiddingUnit
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationManager2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.SettingsServer
import java.io.File
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NetworksTest {
    @get:Rule
    val dir = TemporaryFolder()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var server: SettingsServer? = null
    private val events = Collections.synchronizedList(ArrayList<String>())

    @Before
    fun reset() {
        // Test mode and adapters are kept by the process; fresh adapters start the SDKs in this app
        for (field in listOf("testMode", "loadedAdapters"))
            MediationManager2::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty(RemoteSettingsLoader.URL_PROPERTY)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < end) { "Timed out: $events" }
            Thread.sleep(5)
        }
    }

    /** A manager whose remote settings hold the one network with these settings. */
    private fun start(net: String, settings: String): MediationManager {
        val provider = JSONObject().put("net", net).put("label", "").put("settings", settings)
        File(dir.root, "$net.json").writeText(JSONObject().put("providers", JSONArray().put(provider))
            .put("Banner", JSONArray("[0]")).put("Interstitial", JSONArray("[0]"))
            .put("Rewarded", JSONArray("[0]")).toString())
        server = SettingsServer(0, dir.root).also { System.setProperty(RemoteSettingsLoader.URL_PROPERTY, it.url) }
        var done = false
        val manager = CAS.buildManager().withManagerId(net)
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
            .withCompletionListener { done = true }.initialize(activity)
        await { done }
        return manager
    }

    /** Loads and shows the ad, taps its body, then its Close button. */
    private fun showFullscreen(manager: MediationManager, type: AdType, name: String) {
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events.add("$type shown ${ad.network}") }
            override fun onShowFailed(message: String) { events.add("$type failed $message") }
            override fun onClicked() { events.add("$type clicked") }
            override fun onComplete() { events.add("$type complete") }
            override fun onClosed() { events.add("$type closed") }
        }
        val last = ShadowDialog.getLatestDialog()
        if (type == AdType.Interstitial) manager.loadInterstitial() else manager.loadRewardedAd()
        await { manager.isAdReady(type) }
        if (type == AdType.Interstitial) manager.showInterstitial(activity, callback)
        else manager.showRewardedAd(activity, callback)
        await { ShadowDialog.getLatestDialog().let { it != last && it?.isShowing == true } }
        val layout = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)
            .getChildAt(0) as ViewGroup
        assertEquals(name, (layout.getChildAt(1) as TextView).text)
        layout.getChildAt(1).performClick()
        layout.getChildAt(0).performClick()
        await { "$type closed" in events }
    }

    /** Loads a banner of the size into a container, then taps the network's view in it. */
    private fun showBanner(size: AdSize = AdSize.BANNER): AdContainer {
        val container = object : AdContainer(activity) {
            override fun onAdFailed(error: AdError) { events.add("banner failed $error") }
            override fun onAdPresented(info: AdStatusHandler) { events.add("banner shown ${info.network}") }
            override fun onAdClicked() { events.add("banner clicked") }
        }
        container.size = size
        activity.setContentView(container)
        await { events.any { it.startsWith("banner shown") || it.startsWith("banner failed") } }
        var view = container.getChildAt(0)
        while (view is ViewGroup) view = view.getChildAt(0)
        view?.performClick()
        await { "banner clicked" in events || events.any { it.startsWith("banner failed") } }
        return container
    }

    private fun assertFullscreenAndBanner(net: String, name: String, settings: String) {
        val manager = start(net, settings)
        showFullscreen(manager, AdType.Interstitial, name)
        showFullscreen(manager, AdType.Rewarded, name)
        showBanner()
        assertEquals(listOf("shown $net", "clicked", "complete", "closed").let { seq ->
            seq.map { "Interstitial $it" } + seq.map { "Rewarded $it" }
        } + listOf("banner shown $net", "banner clicked"), events)
    }

    /** With an empty id the load fails with the network's error, read from the agent's status. */
    private fun assertLoadError(net: String, type: AdType, error: String) {
        val manager = start(net, "{}")
        when (type) {
            AdType.Interstitial -> manager.loadInterstitial()
            AdType.Rewarded -> manager.loadRewardedAd()
            else -> showBanner()
        }
        await { manager.getMediationStatus(type).firstOrNull()?.error?.isNotEmpty() == true }
        assertEquals(error, manager.getMediationStatus(type)[0].error)
    }

    @Test
    fun adColony() = assertFullscreenAndBanner("AdColony", "AdColony",
        """{"inter_Id":"zi","reward_Id":"zr","banner_Id":"zb"}""")

    @Test
    fun adColonyEmptyZoneFails() = assertLoadError("AdColony", AdType.Rewarded, "Ad Zone invalid")

    @Test
    fun unity() = assertFullscreenAndBanner("Unity", "Unity Ads",
        """{"inter_Id":"pi","reward_Id":"pr","banner_Id":"pb"}""")

    @Test
    fun unityEmptyPlacementFails() = assertLoadError("Unity", AdType.Banner, "No Fill")

    @Test
    fun superAwesome() = assertFullscreenAndBanner("SuperAwesome", "SuperAwesome",
        """{"inter_Id":11,"reward_Id":12,"banner_Id":13}""")

    @Test
    fun superAwesomeMissingIdFails() = assertLoadError("SuperAwesome", AdType.Interstitial, "No value for inter_Id")

    @Test
    fun vungleBanner() {
        start("Vungle", """{"banner_Id":"vb"}""")
        showBanner()
        assertEquals(listOf("banner shown Vungle", "banner clicked"), events)
    }

    @Test
    fun vungleEmptyPlacementFails() = assertLoadError("Vungle", AdType.Banner, "No Fill")

    @Test
    fun superAwesomeBannerIdBySize() {
        val info = MediationInfoData("SuperAwesome", settings = """{"banner_Id":1,"banner_mpu":2,"banner_IdLEAD":3}""")
        val adapter = SuperAwesomeAdapter()
        assertEquals(listOf("2", "3", "1"), listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LEADERBOARD, AdSize.BANNER)
            .map { adapter.initBanner(info, it)!!.getCreativeIdentifier() })
    }

    @Test
    fun superAwesomeCrossMediationUnit() {
        val adapter = SuperAwesomeAdapter()
        val info = MediationInfoData("SuperAwesome", settings = """{"inter_bid":1,"mediation":"is"}""")
        assertEquals("is", (adapter.initBidding(2, info, null) as NetworkBiddingUnit).mediationNetwork)
        assertNull(adapter.initBidding(4, info, null))
        assertNull(adapter.initBidding(1, info, AdSize.BANNER))
    }
}
