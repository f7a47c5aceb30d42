package com.dorlebex.sdk.api

import android.app.Activity
import android.os.Looper
import com.dorlebex.StandIn
import com.dorlebex.StandIn.idle
import com.dorlebex.StandIn.lastScript
import com.dorlebex.StandIn.page
import com.dorlebex.sdk.api.DorlebexAdFormat.AdType
import com.dorlebex.sdk.api.ui_views.html_view.HtmlAdView
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewManager
import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DorlebexAdFormatTest {
    /**
     * A fresh list per test, since JUnit builds a new instance for each test method.
     */
    private val events = mutableListOf<String>()

    private fun ad(activity: Activity, type: AdType): Pair<DorlebexAdFormat, HtmlAdView> {
        val ad = DorlebexAdFormat(activity, type)
        val name = type.name.lowercase()
        ad.setAdListener(object : InterstitialBase.AdListener {
            override fun onInterstitialReady() { events += "$name ready" }
            override fun onInterstitialError() { events += "$name error" }
            override fun onInterstitialNoOffers() { events += "$name no offers" }
            override fun onInterstitialOpen() { events += "$name open" }
            override fun onInterstitialClose() { events += "$name close" }
        })
        ad.setRewardListener(object : InterstitialBase.RewardListener {
            override fun onRewardReceived() { events += "$name reward" }
            override fun onRewardedVideoStarted() { events += "$name video" }
        })
        ad.load()
        // Returned with the ad so the test can act as the page that load() opened for this type.
        return ad to HtmlViewManager.takeViewForType(activity, type)
    }

    @Test
    fun rewardedLoadsShowsRewardsClosesAndDestroyReleasesTheView() {
        val activity = StandIn.activity()
        StandIn.initSdk(activity)
        val (ad, html) = ad(activity, AdType.REWARDED_VIDEO)
        assertEquals(StandIn.server.url + "/interstitial.html", shadowOf(html.webView).lastLoadedUrl)
        assertEquals("interstitial_rewarded", JSONObject(page(html).getParams()).getString("widget_type"))
        // Reporting true makes the ad ready; reporting false gives the no-offers callback instead,
        // as the last test shows.
        page(html).notifyIsAdReady(true, "{}")
        idle()
        assertTrue(ad.isReady)
        ad.show()
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String?>()
        // Runs queued tasks one at a time and records the script after each one, because later
        // scripts would hide startAd if the looper were simply idled.
        while (!looper.isIdle) { looper.runOneTask(); scripts += lastScript(html) }
        assertTrue("javascript:startAd();" in scripts)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        page(html).onRewardedVideoStarted()
        page(html).onRewarded()
        page(html).onInvokeCloseClick()
        idle()
        assertFalse(dialog.isShowing)
        // Exactly one of each event, with video before reward before close, matching the order in
        // which the page called them.
        assertEquals(listOf("rewarded_video ready", "rewarded_video open", "rewarded_video video", "rewarded_video reward", "rewarded_video close"), events)
        ad.destroy()
        // After destroy() the view no longer holds a WebView.
        assertNull(html.webView)
    }

    @Test
    fun theCloseOfOneTypeDoesNotCloseTheOther() {
        val activity = StandIn.activity()
        StandIn.initSdk(activity)
        val (interstitial, interstitialHtml) = ad(activity, AdType.INTERSTITIAL)
        val (rewarded, rewardedHtml) = ad(activity, AdType.REWARDED_VIDEO)
        page(interstitialHtml).notifyIsAdReady(true, null)
        page(rewardedHtml).notifyIsAdReady(true, null)
        idle()
        interstitial.show()
        rewarded.show()
        page(rewardedHtml).onInvokeCloseClick()
        idle()
        // The rewarded close reaches only the rewarded listener, and the interstitial, still open,
        // gets no close.
        assertEquals(listOf("interstitial ready", "rewarded_video ready", "interstitial open", "rewarded_video open", "rewarded_video close"), events)
        interstitial.destroy()
        rewarded.destroy()
    }

    @Test
    fun noOffersLeaveTheAdUnreadyAndShowDoesNothing() {
        val activity = StandIn.activity()
        StandIn.initSdk(activity)
        val (ad, html) = ad(activity, AdType.INTERSTITIAL)
        // With no offers, show() opens nothing, so the log holds no open event.
        page(html).notifyIsAdReady(false, null)
        idle()
        ad.show()
        assertFalse(ad.isReady)
        assertEquals(listOf("interstitial no offers"), events)
        ad.destroy()
    }
}
