/*
 * Drives the CASTestActivity test suite under Robolectric. Each test instance starts a settings
 * server that serves one PSVTarget entry for the app's id. It then sets up MainActivity, which
 * initializes the manager and starts the suite, and builds the suite from the intent that
 * MainActivity started. Tests move the ViewPager with tab(), click the tab's controls and read
 * results from CAS.settings, shared preferences and counts of ShadowLog lines. tearDown puts back
 * the static settings and banner size that the tests change, since these outlive the test
 * instance.
 */
package com.cleversolutions.ads.testsuit

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.RensaRix.KidsLearnProfessios3.BuildConfig
import com.RensaRix.KidsLearnProfessios3.MainActivity
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.await
import com.cleversolutions.internal.mediation.MediationManagerImpl
import com.cleversolutions.psvTarget
import com.cleversolutions.remoteConfig
import com.cleversolutions.startSettingsServer
import com.cleversolutions.targetad.views.InterstitialAdActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TestSuiteTest {
    /**
     * The entry's 1f shows up as floor:1$ in the stored ad info, and its target a shows up as the
     * text Ad a and a URL ending in /a.
     */
    private val server = startSettingsServer(mapOf(BuildConfig.APPLICATION_ID to remoteConfig(listOf(1f), psvTarget("a"))))
    /**
     * Field order matters: the server must be up before MainActivity builds the manager, and
     * started is the intent MainActivity issued, reused below and in the reopening test.
     */
    private val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val started = shadowOf(launcher).nextStartedActivity
    private val suite = Robolectric.buildActivity(CASTestActivity::class.java, started).setup().get()
    private val pager = suite.findViewById<ViewPager>(R.id.view_pager)

    @After
    fun tearDown() {
        server.stop()
        CAS.settings.run {
            debugMode = false
            mutedAdSounds = false
            bannerRefreshInterval = 30
            interstitialInterval = 0
            loadingMode = 0
        }
        CASTestActivity.bannerSize = AdSize.BANNER
    }

    /**
     * Selecting the page and idling the main looper lets the pager create the fragment; its tag
     * follows the android:switcher:<pager id>:<position> pattern of FragmentPagerAdapter, and
     * requireView throws if the fragment has no view.
     */
    private fun tab(position: Int): View {
        pager.currentItem = position
        shadowOf(Looper.getMainLooper()).idle()
        return suite.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$position")!!.requireView()
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Counts exact message matches, so a test can wait for a line to appear or check that it
     * appeared exactly once.
     */
    private fun logs(tag: String, message: String) = ShadowLog.getLogsForTag(tag).count { it.msg == message }

    private fun select(spinner: AppCompatSpinner, position: Int) {
        spinner.setSelection(position)
        // The spinner's selection listener is delivered through the looper, so the short idle lets
        // the change take effect before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun launcherInitializesManagerAndOpensTestSuite() {
        assertEquals(CASTestActivity::class.java.name, started.component!!.className)
        // The suite reads the same manager object that the launcher built.
        assertSame(launcher.manager, CASTestActivity.manager)
        await { (launcher.manager as MediationManagerImpl).initialized }
        val tabs = suite.findViewById<TabLayout>(R.id.tabs)
        // Tab positions used below follow this order: 0 General, 1 Banner, 3 Inter and 5 Reward,
        // while the even positions 2, 4 and 6 are the bidding lists.
        assertEquals(listOf("General", "Banner", "BanBid", "Inter", "IntBid", "Reward", "RewBid"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
    }

    @Test
    fun bannerPresentsClicksResizesFallsBackToLastPageAndHides() {
        val banner = CASTestActivity.banner!!
        // The last created banner tab listens to the banner and keeps the shown ad's info
        val info = { suite.getSharedPreferences("casTestSuitLastInfo", 0).getString("ad_1", null) }
        // Both the presented ad's info and the Banner Loaded log must appear before the banner's
        // child views are inspected.
        await { info() == "PSVTarget(floor:1$) Id:https://example.com/a" && 0 < logs("CAS", "Banner Loaded") }
        val ad = banner.getChildAt(0) as ViewGroup
        // Child 1 of the ad view carries the target's text.
        assertEquals("Ad a", (ad.getChildAt(1) as TextView).text)
        ad.performClick()
        // Exactly one click callback is expected for the one click.
        await { logs("CAS Debugger", "Banner Menu Callback clicked") == 1 }
        // Each entry of the size spinner resizes the banner, which loads an ad of that size
        val sizes = listOf(AdSize.BANNER, AdSize.getAdaptiveBannerInScreen(suite), AdSize.getSmartBanner(suite),
            AdSize.LEADERBOARD, AdSize.MEDIUM_RECTANGLE)
        // The loop ends on entry 0 so that the banner is back at its first size for the steps
        // after it.
        for (i in listOf(1, 2, 3, 4, 0)) {
            select(tab(0).findViewById(R.id.bannerSize), i)
            assertEquals(sizes[i], banner.getSize())
            // The new ad's height must match the selected size in pixels for this activity.
            await { banner.getChildAt(0)?.layoutParams?.height == sizes[i].heightPixels(suite) }
        }

        // Tapping the entry ignores the network, so nothing fills
        val bannerTab = tab(1)
        val list = bannerTab.findViewById<RecyclerView>(R.id.list)
        list.getChildAt(0).performClick()
        await { (list.getChildAt(0).findViewById<TextView>(R.id.content)).text.contains("Ignored") }
        bannerTab.click(R.id.loadAction)
        // With the only entry ignored, the load fails with No Fill.
        await { 0 < logs("CAS", "Banner Load Failed: No Fill") }
        // With last-page content set, the same load fills with a LastPage ad at floor 0, whose
        // first child shows the title.
        launcher.manager.lastPageAdContent = LastPageAdContent("Our app", "Open it", "https://example.com/page")
        bannerTab.click(R.id.loadAction)
        await { info() == "LastPage(floor:0$)" }
        assertEquals("Our app", ((banner.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text)

        bannerTab.click(R.id.hideAction)
        // Hide and show change visibility at once, with no wait.
        assertEquals(View.GONE, banner.visibility)
        bannerTab.click(R.id.showAction)
        assertEquals(View.VISIBLE, banner.visibility)

    }

    @Test
    fun aReopenedBannerTabListsTheWaterfallOfTheStoredSize() {
        val list = tab(1).findViewById<RecyclerView>(R.id.list)
        // One entry, the PSVTarget network, for the default size.
        await { list.adapter!!.itemCount == 1 }
        // No banner of the leaderboard size was asked for, so its waterfall is empty
        select(tab(1).findViewById(R.id.bannerSize), 2)
        assertEquals(0, list.adapter!!.itemCount)
        // A second suite built from the same intent must read the stored size and show the same
        // empty list.
        val reopened = Robolectric.buildActivity(CASTestActivity::class.java, started).setup().get()
        val pagerId = reopened.findViewById<ViewPager>(R.id.view_pager).id
        val reopenedTab = reopened.supportFragmentManager.findFragmentByTag("android:switcher:$pagerId:1")!!.requireView()
        assertEquals(0, reopenedTab.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test
    fun generalTabControlsChangeSettingsAndManager() {
        val general = tab(0)
        general.click(R.id.switchDebugMode)
        general.click(R.id.switchMute)
        general.findViewById<EditText>(R.id.editBannerRefresh).setText("45")
        general.findViewById<EditText>(R.id.editInterInterval).setText("7")
        // Position 5 of the mode spinner becomes loadingMode 5; the switches and text fields take
        // effect without idling.
        select(general.findViewById(R.id.managerMode), 5)
        assertEquals(listOf(true, true, 45, 7, 5), CAS.settings.run {
            listOf(debugMode, mutedAdSounds, bannerRefreshInterval, interstitialInterval, loadingMode) })

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        general.click(R.id.switchInterEnabled)
        // Turning the interstitial switch off disables that type on the launcher's manager.
        await { !launcher.manager.isEnabled(AdType.Interstitial) }
        general.click(R.id.openNextActivity)
        assertTrue(0 < logs("CAS", "Go to next Activity!"))
        general.click(R.id.openTestFragment)
        await { suite.supportFragmentManager.findFragmentByTag("fragment_edit_name") is TestFragment }
        // exitApp finishes the suite, and the click after it still starts a new suite with
        // FLAG_ACTIVITY_CLEAR_TOP.
        general.click(R.id.exitApp)
        assertTrue(suite.isFinishing)
        general.click(R.id.openTestActivity)
        val reopen = shadowOf(suite).nextStartedActivity
        assertEquals(CASTestActivity::class.java.name, reopen.component!!.className)
        assertTrue(reopen.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun listTabsShowEntriesByTypeAndActOnIt() {
        // Both fullscreen types must be loaded so that their lists show a Loaded entry.
        await { launcher.manager.isInterstitialReady && launcher.manager.isRewardedAdReady }
        for (position in 1..6) {
            val tab = tab(position)
            val list = tab.findViewById<RecyclerView>(R.id.list)
            // Even positions are bidding tabs, with no entries and the emptyMediation view
            // visible; odd positions list one entry.
            val bidding = position % 2 == 0
            assertEquals(if (bidding) 0 else 1, list.adapter!!.itemCount)
            assertEquals(bidding, tab.findViewById<View>(R.id.emptyMediation).visibility == View.VISIBLE)
            if (position == 3 || position == 5) {
                val text = list.getChildAt(0).findViewById<TextView>(R.id.content).text as Spanned
                assertEquals("1. PSVTarget_a: Loaded(2.9.2-rc1)", text.toString())
                // The first character of the entry text carries the colour expected for a loaded
                // network.
                assertEquals(0xff008000.toInt(), text.getSpans(0, 1, ForegroundColorSpan::class.java)[0].foregroundColor)
            }
        }
        val inter = tab(3)
        // Set just before the show; tearDown resets it.
        CAS.settings.loadingMode = 5
        inter.click(R.id.showAction)
        var shown: Intent? = null
        // Captures the intent in the same poll that finds it, since nextStartedActivity removes it
        // from the queue.
        await { shadowOf(suite).nextStartedActivity?.also { shown = it } != null }
        assertEquals(InterstitialAdActivity::class.java.name, shown!!.component!!.className)
        // Walking the ad activity through pause, stop and destroy closes it, which the debugger
        // logs as closed.
        val ad = Robolectric.buildActivity(InterstitialAdActivity::class.java, shown).setup()
        ad.pause().stop().destroy()
        await { 0 < logs("CAS Debugger", "Interstitial Menu Callback closed") }
        // After the show, the last active info is filled in.
        assertFalse(inter.findViewById<TextView>(R.id.lastActiveInfo).text == "Not found")
        // A manual load after the close succeeds and logs Interstitial Loaded.
        inter.click(R.id.loadAction)
        await { 0 < logs("CAS", "Interstitial Loaded") }
    }
}
