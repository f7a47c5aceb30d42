/*
 * Robolectric tests drive a DorlebexBannerView from the page's side and check what reaches a
 * DorlebexBannerListener. The banner() helper initialises the SDK before it builds the view. It
 * then reads the private HtmlAdView by reflection, so each test can call the page's bridge methods
 * by hand. Each listener callback appends one string to events. The tests check those strings, the
 * last script sent to the web view and the view tree the banner builds.
 */
package com.dorlebex.sdk.api.ui_views

import android.os.Looper
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.dorlebex.StandIn
import com.dorlebex.StandIn.idle
import com.dorlebex.StandIn.lastScript
import com.dorlebex.StandIn.page
import com.dorlebex.StandIn.pageUp
import com.dorlebex.sdk.api.general.database.DatabaseManager
import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener
import com.dorlebex.sdk.api.ui_views.html_view.HtmlAdView
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.BannerPosition
import com.dorlebex.sdk.api.ui_views.new_dorlebex_banner.DorlebexBannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DorlebexBannerViewTest {
    /**
     * Callbacks are recorded in arrival order. JUnit makes a new test instance per method, so each
     * test starts with this list empty.
     */
    private val events = mutableListOf<String>()
    private val listener = object : DorlebexBannerListener {
        override fun onBannerReady() { events += "ready" }
        override fun onBannerError(errorMessage: String) { events += "error: $errorMessage" }
        override fun onBannerNoOffers() { events += "no offers" }
        override fun onBannerClose() { events += "close" }
    }

    private fun banner(): Pair<DorlebexBannerView, HtmlAdView> {
        val activity = StandIn.activity()
        StandIn.initSdk(activity)
        val banner = DorlebexBannerView(activity)
        banner.setBannerPosition(BannerPosition.BOTTOM_CENTER)
        banner.setDorlebexBannerListener(listener)
        // The field name must match the banner's private field, or getDeclaredField throws
        // NoSuchFieldException.
        val html = DorlebexBannerView::class.java.getDeclaredField("htmlView").apply { isAccessible = true }.get(banner) as HtmlAdView
        return banner to html
    }

    @Test
    fun bannerLoadsItsPageReportsReadyShowsAtItsPositionAndCloses() {
        val (banner, html) = banner()
        // The page URL is checked before load() is called, so the banner starts loading its page
        // when it is constructed.
        assertEquals(StandIn.server.url + "/banner.html", shadowOf(html.webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, html.webView.settings.mixedContentMode)
        banner.load()
        pageUp(html)
        // The loadBanner script is expected only after pageUp, although load() was called before
        // it.
        assertTrue(lastScript(html)!!.startsWith("javascript:loadBanner({"))
        page(html).invokeJavaBannerLoad(true, "")
        idle()
        assertEquals(listOf("ready"), events)
        banner.show()
        idle()
        page(html).invokeJavaBannerShow(true, "")
        idle()
        assertEquals("javascript:dorlebexOnWidgetOpen(\"banner\");", lastScript(html))
        // The banner's first child is a FrameLayout container whose first child is the HtmlAdView
        // itself.
        val container = banner.getChildAt(0) as FrameLayout
        assertSame(html, container.getChildAt(0))
        // BOTTOM_CENTER, set in banner(), becomes the ALIGN_PARENT_BOTTOM rule on the container's
        // RelativeLayout params.
        assertEquals(RelativeLayout.TRUE, (container.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_BOTTOM])
        // events carry the banner's style id from the settings
        page(html).sendEvent("Action", "Banner", "Open", "banner", null)
        // serverGot is given a literal JSON fragment, so the key name and quoting must match the
        // sent event body exactly.
        StandIn.serverGot("\"style_id\":\"banner-kids-1\"")
        page(html).onInvokeCloseClick()
        idle()
        assertEquals(listOf("ready", "close"), events)
        // Closing removes the container, so the banner is left with no children.
        assertEquals(0, banner.childCount)
    }

    /**
     * The page answers a loadBanner it was asked for, as the stand-in page does; a marker script
     * then stands last, so each request is answered once.
     */
    private fun answerLoad(html: HtmlAdView) {
        idle()
        // The != true test turns both a null script and a script of another kind into an early
        // return.
        if (lastScript(html)?.startsWith("javascript:loadBanner(") != true) return
        html.webView.evaluateJavascript("answered", null)
        page(html).invokeJavaBannerLoad(true, "")
        idle()
    }

    @Test
    fun oneLoadIsReadyOnceForABannerShownOnReady() {
        val (banner, html) = banner()
        // Delegating by listener keeps the other callbacks recording into events; only
        // onBannerReady also calls show(), from inside the ready callback.
        banner.setDorlebexBannerListener(object : DorlebexBannerListener by listener {
            override fun onBannerReady() { listener.onBannerReady(); banner.show() }
        })
        banner.load()
        answerLoad(html)
        pageUp(html)
        answerLoad(html)
        page(html).invokeJavaBannerShow(true, "")
        // This advances the main looper's clock by 10 seconds and runs any delayed task due in
        // that span. The answerLoad after it would answer any loadBanner sent meanwhile, and the
        // single "ready" checked below rules that out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        answerLoad(html)
        assertEquals(listOf("ready"), events)
        assertTrue(banner.isShowing)
    }

    @Test
    fun aRefusedLoadReachesTheListenerAsErrorAndNoOffers() {
        val (banner, html) = banner()
        banner.load()
        pageUp(html)
        page(html).invokeJavaBannerLoad(false, "No banner data")
        idle()
        // A refused load gives onBannerError with the page's message, then onBannerNoOffers, in
        // that order.
        assertEquals(listOf("error: No banner data", "no offers"), events)
        banner.show()
        idle()
        // The last script is still a loadBanner request, so show() after a failed load sends no
        // dorlebexOnWidgetOpen.
        assertTrue(lastScript(html)!!.startsWith("javascript:loadBanner("))
    }

    @Test
    fun aSmartBannerOnTheApplicationContextTakesTheScreenWidth() {
        val activity = StandIn.activity()
        StandIn.initSdk(activity)
        // The application context is used here instead of the activity.
        val banner = DorlebexBannerView(activity.application)
        banner.setSmartBanner(true)
        banner.layout(0, 0, 320, 50)
        val container = DorlebexBannerView::class.java.getDeclaredField("container").apply { isAccessible = true }.get(banner) as FrameLayout
        // The layout gives the banner 320 pixels, yet the container is expected to take the
        // display's full width in pixels.
        assertEquals(activity.resources.displayMetrics.widthPixels, container.layoutParams.width)
    }

    @Test
    fun aBannerWithoutPageUrlFailsItsLoad() {
        val activity = StandIn.activity()
        StandIn.initSdk(activity)
        val settings = DatabaseManager.getInstance()
        // setSettings gets an object with only the presenter entry. Both entries are therefore
        // saved first and written back in finally, so later tests see the original settings.
        val saved = listOf("DorlebexBannerPresenter", "InterstitialView").associateWith { settings.getProperties(it) }
        settings.setSettings(JSONObject().put("DorlebexBannerPresenter", JSONObject().put("style_id", "x")))
        try {
            val banner = DorlebexBannerView(activity)
            banner.setDorlebexBannerListener(listener)
            banner.load()
            // No idle() runs before this check, so the style failure is reported at once, inside
            // load().
            assertEquals(listOf("error: DorlebexBanner | Dorlebex cannot load banner content. Style parsing failed."), events)
        } finally {
            settings.setSettings(JSONObject(saved))
        }
    }
}
