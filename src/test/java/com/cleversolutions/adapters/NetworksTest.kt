/*
 * Robolectric tests that drive the CAS mediation manager through each network adapter, reading
 * remote settings from a settings server backed by a temporary folder. start writes a manager's
 * settings to <id>.json, builds and initialises the manager and records its load events; load,
 * show and banner then run an ad and return the callbacks as strings, which each test compares in
 * order. setUp clears process-wide mediation state and switches to manual loading, and tearDown
 * puts settings, targeting and the content view back, so no test leaks into the next. The last
 * tests call the bid request builder and the SuperAwesome adapter directly.
 */
package com.cleversolutions.adapters

import android.app.Activity
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.drainWorker
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.bidding.JsonBidRequest
import com.cleversolutions.internal.bidding.NetworkBiddingUnit
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationGlobals
import com.cleversolutions.internal.mediation.MediationManagerImpl
import org.json.JSONObject
import org.json.JSONStringer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class NetworksTest {
    @get:Rule
    val dir = TemporaryFolder()
    /**
     * JUnit makes a new instance per test, so each test gets its own set-up activity, which every
     * helper uses.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = host.get()
    private lateinit var server: SettingsServer
    /**
     * Synchronized, since load callbacks may be added while the test thread reads the list.
     */
    private val events = Collections.synchronizedList(ArrayList<String>())
    // The app keeps its manager: the SDK holds it only weakly
    private var manager: MediationManager? = null

    /**
     * Both provider settings leave the closing brace off: net adds it after any extra fields.
     */
    private val ironSource = """{"inter_Id":"is-i","reward_Id":"is-r","banner_Id":"is-b""""
    private val inMobi = """{"AccountID":"im","inter_Id":11,"reward_Id":12,"banner_Id":13"""

    @Before
    fun setUp() {
        // Test mode and adapters are kept by the process; fresh adapters start the SDKs in this app
        for (field in listOf("testMode", "loadedAdapters"))
            MediationGlobals::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // Manual loading: every load below is the test's own
        CAS.settings.loadingMode = 5
        CAS.settings.debugMode = true
        // The server serves the temporary folder, where start writes each manager's settings file,
        // and the SDK finds it through the system property.
        server = SettingsServer(0, dir.root).also { System.setProperty(RemoteSettingsLoader.URL_PROPERTY, it.url) }
    }

    @After
    fun tearDown() {
        // A banner view that leaves the window frees its network's banner for the next test
        activity.setContentView(View(activity))
        // Lets the worker finish what is already posted before the server is stopped and its
        // property cleared.
        drainWorker()
        server.stop()
        System.clearProperty(RemoteSettingsLoader.URL_PROPERTY)
        CAS.settings.loadingMode = 0
        CAS.settings.debugMode = false
        // Puts back the privacy and targeting values that bidRequestFollowsPrivacyAndTargeting
        // changes.
        CAS.settings.apply { userConsent = 0; ccpaStatus = 0; taggedAudience = 0 }
        CAS.targetingOptions.apply { age = 0; gender = 0; location = null }
    }

    /**
     * Matches on the end of the message, so whatever the log puts before the text is ignored.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS").any { it.msg.endsWith(text) }

    /**
     * Closes the settings object after the extra fields and escapes its quotes, as it sits as a
     * string inside the provider JSON: net("Unity", "{") gives {"net":"Unity","settings":"{}"},
     * and an extra such as ,"banner_bid":1 lands inside the settings object.
     */
    private fun net(name: String, settings: String, extra: String = "") =
        """{"net":"$name","settings":"${(settings + extra + "}").replace("\"", "\\\"")}"}"""

    /** Runs the main looper in steps of the clock until the condition holds. */
    private fun await(step: Long = 50, condition: () -> Boolean) {
        // Times out after 10 seconds of real time, with the recorded events in the message.
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            // Each pass moves the looper's clock by step milliseconds and runs what falls due;
            // with step 0 only tasks already due run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            check(System.currentTimeMillis() < end) { "Timed out: $events" }
            Thread.sleep(10)
        }
    }

    /** A manager whose remote settings hold these providers; its load events go to [events]. */
    private fun start(id: String, vararg providers: String, waterfall: String, reward: String = waterfall, extra: String = ""): MediationManager {
        // The waterfall lists indices into providers, so "[0,1]" takes the first two. Banner and
        // Interstitial share it, Rewarded takes reward, and extra adds top-level fields such as
        // the eCPM arrays.
        File(dir.root, "$id.json").writeText("""{"providers":[${providers.joinToString(",")}],"Banner":$waterfall,
            "Interstitial":$waterfall,"Rewarded":$reward,"ironsource_app_id":"is-app"$extra}""")
        var done = false
        val manager = CAS.buildManager().withManagerId(id).withCompletionListener { done = true }
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded).initialize(activity)
        this.manager = manager
        await { done }
        // Added only after initialisation completes, so the list records just the loads the test
        // starts.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events += "$type loaded" }
            override fun onAdFailedToLoad(type: AdType, error: String?) { events += "$type $error" }
        })
        return manager
    }

    /** Loads the fullscreen ad: its first load event. */
    private fun load(manager: MediationManager, type: AdType): String {
        // Cleared first, so the first event is this load's and not one left from before.
        events.clear()
        if (type == AdType.Interstitial) manager.loadInterstitial() else manager.loadRewardedAd()
        await { events.isNotEmpty() }
        return events[0]
    }

    private fun View.withText(text: String): View? = when {
        this is TextView && this.text == text -> this
        // Depth-first in child order: the first matching view wins.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * Climbs from the matching view through its parents to the first with a click listener, as the
     * text itself may not take clicks; with no match, or no clickable ancestor, first throws.
     */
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
        // Waits until the ad's dialog shows and a first callback has come.
        await { ShadowDialog.getLatestDialog()?.isShowing == true && calls.isNotEmpty() }
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        // Tapping the body and then Close yields clicked and then closed in the recorded calls.
        decor.tapOn(name)
        decor.tapOn("Close")
        await { "closed" in calls }
        return calls
    }

    /** Loads a banner and, when one is loaded, taps the network's view in it: the container's events in order. */
    private fun banner(name: String): List<String> {
        val calls = Collections.synchronizedList(ArrayList<String>())
        val banner = object : AdContainer(activity) {
            override fun onAdLoaded() { calls += "loaded" }
            override fun onAdFailed(error: AdError) { calls += "failed $error" }
            override fun onAdPresented(info: AdStatusHandler) { calls += "shown ${info.network}" }
            override fun onAdClicked() { calls += "clicked" }
        }
        activity.setContentView(banner)
        banner.loadNextAd()
        // Ends on a failure, or on a load once the network's view showing the name is in the
        // container, so the tap below finds it.
        await { calls.any { it.startsWith("failed") } || "loaded" in calls && banner.withText(name) != null }
        if ("loaded" in calls) {
            banner.tapOn(name)
            await { "clicked" in calls }
        }
        return calls
    }

    /** Loads, shows, taps and closes an interstitial and a rewarded ad, then loads a banner and taps it. */
    private fun fullscreenAndBanner(network: String, settings: String, name: String = network) {
        // A single provider, at index 0 of every waterfall.
        val manager = start(network, net(network, settings), waterfall = "[0]")
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            assertEquals("$type loaded", load(manager, type))
            // Expected for both fullscreen types: shown, clicked from the body tap, complete, then
            // closed from the Close tap.
            assertEquals(listOf("shown $network", "clicked", "complete", "closed"), show(manager, type, name))
        }
        assertEquals(listOf("loaded", "shown $network", "clicked"), banner(name))
    }

    @Test
    fun adColonyFullscreenAndBanner() =
        fullscreenAndBanner("AdColony", """{"inter_Id":"zi","reward_Id":"zr","banner_Id":"zb"""")

    @Test
    fun unityFullscreenAndBanner() =
        fullscreenAndBanner("Unity", """{"inter_Id":"pi","reward_Id":"pr","banner_Id":"pb"""", name = "Unity Ads")

    @Test
    fun superAwesomeFullscreenAndBanner() =
        fullscreenAndBanner("SuperAwesome", """{"inter_Id":11,"reward_Id":12,"banner_Id":13""")

    @Test
    fun vungleBanner() {
        start("Vungle", net("Vungle", """{"banner_Id":"vb""""), waterfall = "[0]")
        assertEquals(listOf("loaded", "shown Vungle", "clicked"), banner("Vungle"))
    }

    @Test
    fun ironSourceFullscreenAndBanner() = fullscreenAndBanner("IronSource", ironSource)

    @Test
    fun inMobiFullscreenAndBanner() = fullscreenAndBanner("InMobi", inMobi)

    @Test
    fun emptyPlacementsReportTheNetworksLoadErrors() {
        // Each network alone fails the load: the load event, then its SDK's own error in the agent's status
        val networks = listOf(AdType.Rewarded to net("AdColony", "{"), AdType.Banner to net("Unity", "{"),
            AdType.Interstitial to net("SuperAwesome", "{"), AdType.Banner to net("Vungle", "{"),
            AdType.Interstitial to net("IronSource", """{"inter_Id":"""""),
            AdType.Rewarded to net("InMobi", """{"AccountID":"im","reward_Id":0"""))
        // A banner failure comes from the container's failed event and a fullscreen one from the
        // load event; each is followed by the network and error of the type's single mediation
        // status entry. Most providers here get just "{}" as settings, which net builds from "{".
        assertEquals(listOf("Rewarded Internal error: AdColony Ad Zone invalid", "failed No Fill: Unity No Fill",
            "Interstitial Invalid configuration: SuperAwesome No value for inter_Id", "failed No Fill: Vungle No Fill",
            "Interstitial No Fill: IronSource No Fill", "Rewarded No Fill: InMobi No Fill"),
            networks.mapIndexed { index, (type, provider) ->
                val manager = start("empty$index", provider, waterfall = "[0]")
                // single fails the test unless the banner records exactly one event, the failure.
                val failed = if (type == AdType.Banner) banner("").single() else load(manager, type)
                manager.getMediationStatus(type).single().let { "$failed: ${it.network} ${it.error}" }
            })
    }

    @Test
    fun biddingAuctionAgainstWaterfall() {
        // Providers are IronSource 0, InMobi 1 and SuperAwesome 2. Interstitial takes [0,1] at
        // iEcpm 1.0 and 0, and Rewarded takes [0,1,2] at rEcpm 0, 3.0 and 0, so InMobi's rewarded
        // waterfall price is 3.0.
        val manager = start("auction", net("IronSource", ironSource, ""","reward_bid":1,"banner_bid":1"""),
            net("InMobi", inMobi, ""","inter_bid":1,"banner_bid":1"""),
            net("SuperAwesome", """{"reward_bid":1,"mediation":"IronSource""""), waterfall = "[0,1]", reward = "[0,1,2]",
            extra = ""","bEcpm":[0,0],"iEcpm":[1.0,0],"rEcpm":[0,3.0,0]""")
        // The InMobi bid (1.5) beats the IronSource waterfall (1.0) at 1.0 + (1.5 - 1.0) / 10, then
        // loads its content. The answers come once both are asked, so the bid's floor cannot skip
        // the waterfall.
        events.clear()
        manager.loadInterstitial()
        // Polls without moving the clock until the first bidding unit and the first waterfall
        // agent both report status 2.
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
        // Only IronSource bids for rewarded, and of the rewarded waterfall only InMobi stays a
        // waterfall entry.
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

    /** A banner view of the size loaded in the activity: the view and its listener's events. */
    private fun bannerView(host: Activity, size: AdSize): Pair<CASBannerView, List<String>> {
        val calls = Collections.synchronizedList(ArrayList<String>())
        val view = CASBannerView(host)
        view.size = size
        view.setAdListener(object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { calls += "loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { calls += "failed $error" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { calls += "presented ${info.network}" }
            override fun onAdViewClicked(view: CASBannerView) {}
        })
        host.setContentView(view)
        view.loadNextAd()
        // Waits for presented or failed, not only loaded, so the view's child is in place when
        // checked.
        await { calls.any { it.startsWith("failed") || it.startsWith("presented") } }
        return view to calls
    }

    @Test
    fun mediumRectangleBiddingBannerIsPresentedAtItsSize() {
        start("mrec", net("IronSource", """{"banner_bidMREC":1"""), waterfall = "[0]")
        val (view, calls) = bannerView(activity, AdSize.MEDIUM_RECTANGLE)
        assertEquals(listOf("loaded", "presented IronSource"), calls)
        // The network's view inside the banner gets the medium rectangle's height in pixels for
        // this activity.
        assertEquals(AdSize.MEDIUM_RECTANGLE.heightPixels(activity), view.getChildAt(0).layoutParams.height)
    }

    @Test
    fun aDestroyedActivityFreesItsBiddingBannerForTheNextOne() {
        start("again", net("IronSource", """{"banner_bid":1"""), waterfall = "[0]")
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("loaded", "presented IronSource"), bannerView(first.get(), AdSize.BANNER).second)
        // The first activity is torn down while its banner is shown, and the host goes through
        // pause and resume before it gets the second banner.
        first.pause().stop().destroy()
        host.pause().resume()
        assertEquals(listOf("loaded", "presented IronSource"), bannerView(activity, AdSize.BANNER).second)
    }

    @Test
    fun bidRequestFollowsPrivacyAndTargeting() {
        val request = JsonBidRequest(activity)
        // Opens a JSON object, lets the appender write its fields, closes it and parses the text,
        // so each append method's output is read as a JSONObject.
        fun json(append: (JSONStringer) -> JSONStringer) = JSONObject(append(JSONStringer().`object`()).endObject().toString())
        CAS.targetingOptions.apply { age = 30; gender = 2; location = Location("gps").apply { latitude = 1.5; longitude = 2.5 } }
        // Each value goes to consent, CCPA and tagged audience at once: 1 expects coppa 1,
        // us_privacy 1YY-, F and consent 1; 2 expects coppa 0, 1YN-, M and consent 0. The gender
        // letter follows targeting, which starts at 2 and is set to 1 after the first round.
        for ((value, expected) in listOf(1 to """{"coppa":1,"ext":{"gdpr":1,"us_privacy":"1YY-"}} F 1""",
                2 to """{"coppa":0,"ext":{"gdpr":1,"us_privacy":"1YN-"}} M 0""")) {
            CAS.settings.apply { userConsent = value; ccpaStatus = value; taggedAudience = value }
            val user = json(request::appendUserInfo)
            assertEquals(expected, "${json(request::appendRegsInfo)} ${user["gender"]} ${user.getJSONObject("ext")["consent"]}")
            assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, user.getInt("yob"))
            CAS.targetingOptions.gender = 1
        }
        val geo = json(request::appendDeviceInfo).getJSONObject("geo")
        // The location set at the start comes out as geo lat 1.5 and lon 2.5.
        assertEquals("1.5 2.5", "${geo["lat"]} ${geo["lon"]}")
    }

    @Test
    fun superAwesomeBannerIdBySize() {
        val info = MediationInfoData("SuperAwesome", settings = """{"banner_Id":1,"banner_mpu":2,"banner_IdLEAD":3}""")
        val adapter = SuperAwesomeAdapter()
        // The creative id follows the size: medium rectangle reads banner_mpu (2), leaderboard
        // reads banner_IdLEAD (3) and the standard banner reads banner_Id (1).
        assertEquals(listOf("2", "3", "1"), listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LEADERBOARD, AdSize.BANNER)
            .map { adapter.initBanner(info, it)!!.getCreativeIdentifier() })
    }

    @Test
    fun superAwesomeCrossMediationUnit() {
        val adapter = SuperAwesomeAdapter()
        val info = MediationInfoData("SuperAwesome", settings = """{"inter_bid":1,"mediation":"is"}""")
        // With inter_bid set, the first argument 2 gives a bidding unit carrying the settings'
        // mediation value; 4, and 1 with a banner size, give no unit.
        assertEquals("is", (adapter.initBidding(2, info, null) as NetworkBiddingUnit).mediationNetwork)
        assertNull(adapter.initBidding(4, info, null))
        assertNull(adapter.initBidding(1, info, AdSize.BANNER))
    }
}
