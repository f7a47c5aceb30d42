package com.cleversolutions.adapters

import android.app.Activity
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.bidding.JsonBidRequest
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.MediationManagerImpl
import org.json.JSONObject
import org.json.JSONStringer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import server.SettingsServer
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class StandInNetworksTest {
    @get:Rule
    val dir = TemporaryFolder()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var server: SettingsServer
    private val events = Collections.synchronizedList(ArrayList<String>())

    private val ironSource = """{"inter_Id":"is-i","reward_Id":"is-r","banner_Id":"is-b""""
    private val inMobi = """{"AccountID":"im","inter_Id":11,"reward_Id":12,"banner_Id":13"""

    @Before
    fun setUp() {
        MediationManager2::class.java.getDeclaredField("testMode").apply { isAccessible = true }.set(null, null)
        CAS.settings.loadingMode = 5
        CAS.settings.debugMode = true
        server = SettingsServer(0, dir.root).also { System.setProperty(RemoteSettingsLoader.URL_PROPERTY, it.url) }
    }

    @After
    fun tearDown() {
        server.stop()
        CAS.settings.loadingMode = 0
        CAS.settings.debugMode = false
        CAS.settings.apply { userConsent = 0; ccpaStatus = 0; taggedAudience = 0 }
        CAS.targetingOptions.apply { age = 0; gender = 0; location = null }
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS").any { it.msg.endsWith(text) }

    private fun net(name: String, settings: String, extra: String = "") =
        """{"net":"$name","settings":"${(settings + extra + "}").replace("\"", "\\\"")}"}"""

    private fun await(step: Long = 50, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
        }
    }

    private fun start(id: String, vararg providers: String, inter: String, reward: String = inter, extra: String = ""): MediationManager {
        File(dir.root, "$id.json").writeText("""{"providers":[${providers.joinToString(",")}],"Banner":$inter,
            "Interstitial":$inter,"Rewarded":$reward,"ironsource_app_id":"is-app"$extra}""")
        var done = false
        val manager = CAS.buildManager().withManagerId(id).withCompletionListener { done = true }
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded).initialize(activity)
        await { done }
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events += "$type loaded" }
            override fun onAdFailedToLoad(type: AdType, error: String?) { events += "$type $error" }
        })
        return manager
    }

    private fun load(manager: MediationManager, type: AdType, step: Long = 50): String {
        events.clear()
        if (type == AdType.Interstitial) manager.loadInterstitial() else manager.loadRewardedAd()
        await(step) { events.isNotEmpty() }
        return events[0]
    }

    private fun View.withText(text: String): View? = when {
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun View.tapOn(text: String) = generateSequence(withText(text)) { it.parent as? View }
        .first { it.hasOnClickListeners() }.performClick()

    /** Shows the loaded ad, taps its body and closes it: the callbacks in order. */
    private fun show(manager: MediationManager, type: AdType, name: String): List<String> {
        val calls = Collections.synchronizedList(ArrayList<String>())
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { calls += "shown ${ad.network}" }
            override fun onShowFailed(message: String) { calls += "failed $message" }
            override fun onClicked() { calls += "clicked" }
            override fun onComplete() { calls += "complete" }
            override fun onClosed() { calls += "closed" }
        }
        if (type == AdType.Interstitial) manager.showInterstitial(activity, callback)
        else manager.showRewardedAd(activity, callback)
        await { ShadowDialog.getLatestDialog()?.isShowing == true && calls.isNotEmpty() }
        val window = ShadowDialog.getLatestDialog().window!!.decorView
        window.tapOn(name)
        window.tapOn("Close")
        await { "closed" in calls }
        return calls
    }

    /** Loads a banner and taps it: the container's events in order. */
    private fun banner(name: String): List<String> {
        val calls = Collections.synchronizedList(ArrayList<String>())
        val banner = object : AdContainer(activity) {
            override fun onAdLoaded() { calls += "loaded" }
            override fun onAdPresented(info: AdStatusHandler) { calls += "shown ${info.network}" }
            override fun onAdClicked() { calls += "clicked" }
        }
        activity.setContentView(banner)
        banner.loadNextAd()
        await { "loaded" in calls && banner.withText(name) != null }
        banner.tapOn(name)
        await { "clicked" in calls }
        return calls
    }

    private fun fullscreenAndBanner(name: String, settings: String) {
        val manager = start(name, net(name, settings), inter = "[0]")
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            assertEquals("$type loaded", load(manager, type))
            assertEquals(listOf("shown $name", "clicked", "complete", "closed"), show(manager, type, name))
        }
        assertEquals(listOf("loaded", "shown $name", "clicked"), banner(name))
    }

    @Test
    fun ironSourceFullscreenAndBanner() = fullscreenAndBanner("IronSource", ironSource)

    @Test
    fun inMobiFullscreenAndBanner() = fullscreenAndBanner("InMobi", inMobi)

    @Test
    fun biddingAuctionAgainstWaterfall() {
        val manager = start("auction", net("IronSource", ironSource, ""","reward_bid":1,"banner_bid":1"""),
            net("InMobi", inMobi, ""","inter_bid":1,"banner_bid":1"""),
            net("SuperAwesome", """{"reward_bid":1,"mediation":"IronSource""""), inter = "[0,1]", reward = "[0,1,2]",
            extra = ""","bEcpm":[0,0],"iEcpm":[1.0,0],"rEcpm":[0,3.0,0]""")
        // The InMobi bid (1.5) beats the IronSource waterfall (1.0) at 1.0 + (1.5 - 1.0) / 10, then
        // loads its content. The answers come once both are asked, so the bid's floor cannot skip
        // the waterfall.
        events.clear()
        manager.loadInterstitial()
        await(0) {
            val controller = (manager as MediationManagerImpl).getController(AdType.Interstitial)!!
            controller.getBiddingRequest().units.firstOrNull()?.currStatus == 2 &&
                    controller.getWaterfallRequest().agents.firstOrNull()?.currStatus == 2
        }
        await { events.isNotEmpty() }
        assertEquals("Interstitial loaded", events[0])
        assertTrue(logged("Interstitial Bidding | [InMobi] Send Win notice, clearing price: 1.05"))
        assertEquals("shown InMobi", show(manager, AdType.Interstitial, "InMobi")[0])
        // SuperAwesome's settings ask for its rewarded ads through IronSource, which takes them on
        val rewarded = (manager as MediationManagerImpl).getController(AdType.Rewarded)!!
        assertEquals(listOf("IronSource"), rewarded.getBiddingRequest().units.map { it.network })
        assertEquals(listOf("InMobi"), rewarded.getWaterfallRequest().netData.map { it.net })
        assertFalse(ShadowLog.getLogsForTag("CAS").any { "Cross mediation enable failed" in it.msg })
        // The IronSource bid (2.0) loses to the InMobi waterfall (3.0)
        assertEquals("Rewarded loaded", load(manager, AdType.Rewarded))
        assertTrue(logged("Rewarded Bidding | Send Loss notice, clearing price 3.0: IronSource"))
        assertEquals("shown InMobi", show(manager, AdType.Rewarded, "InMobi")[0])
        // Both bid, one after the other: IronSource wins at the second price, InMobi loses
        assertEquals(listOf("loaded", "shown IronSource", "clicked"), banner("IronSource"))
        assertTrue(logged("Banner(320x50) Bidding | [IronSource] Send Win notice, clearing price: 1.5"))
        assertTrue(logged("Banner(320x50) Bidding | Send Loss notice, clearing price 2.0: InMobi"))
    }

    @Test
    fun bidRequestFollowsPrivacyAndTargeting() {
        val request = JsonBidRequest(activity)
        fun json(append: (JSONStringer) -> JSONStringer) = JSONObject(append(JSONStringer().`object`()).endObject().toString())
        CAS.targetingOptions.apply { age = 30; gender = 2; location = Location("gps").apply { latitude = 1.5; longitude = 2.5 } }
        for ((value, expected) in listOf(1 to """{"coppa":1,"ext":{"gdpr":1,"us_privacy":"1YY-"}} F 1""",
                2 to """{"coppa":0,"ext":{"gdpr":1,"us_privacy":"1YN-"}} M 0""")) {
            CAS.settings.apply { userConsent = value; ccpaStatus = value; taggedAudience = value }
            val user = json(request::appendUserInfo)
            assertEquals(expected, "${json(request::appendRegsInfo)} ${user["gender"]} ${user.getJSONObject("ext")["consent"]}")
            assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, user.getInt("yob"))
            CAS.targetingOptions.gender = 1
        }
        val geo = json(request::appendDeviceInfo).getJSONObject("geo")
        assertEquals("1.5 2.5", "${geo["lat"]} ${geo["lon"]}")
    }

    @Test
    fun emptyPlacementsReportTheNetworksNoFill() {
        val manager = start("empty", net("IronSource", """{"inter_Id":"""""), net("InMobi", """{"AccountID":"im","reward_Id":0"""),
            inter = "[0]", reward = "[1]")
        for ((type, name) in listOf(AdType.Interstitial to "IronSource", AdType.Rewarded to "InMobi")) {
            assertEquals("$type No Fill", load(manager, type))
            val status = manager.getMediationStatus(type).single()
            assertEquals("$name No Fill", "${status.network} ${status.error}")
        }
    }
}
