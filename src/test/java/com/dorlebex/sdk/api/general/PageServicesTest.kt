/*
 * Plays the page's side of the DorlebexAndroid bridge on a banner HtmlAdView and checks each
 * service it offers. These are local parameters, events sent to the server, screen orientation and
 * the loading view. The test also covers the about and parental dialogs, video playback, and the
 * focus and blur scripts sent as the view is attached and detached.
 */
package com.dorlebex.sdk.api.general

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import com.dorlebex.StandIn
import com.dorlebex.StandIn.answerGate
import com.dorlebex.StandIn.idle
import com.dorlebex.StandIn.lastScript
import com.dorlebex.StandIn.page
import com.dorlebex.sdk.api.dialogs.InfoDialog
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewManager
import com.dorlebex.sdk.api.ui_views.loading_progress_view.LoadingProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageServicesTest {
    private val activity = StandIn.activity()
    /**
     * A new banner view per test instance, bound to this test's activity.
     */
    private val html = HtmlViewManager.createView(activity, false).apply {
        setInFocusActivityContext(activity)
        setWidgetType("banner")
    }

    @Test
    fun parametersEventsOrientationAndLoadingView() {
        StandIn.initSdk(activity)
        page(html).onStoreLocalParameter("level", "3", "SESSION")
        page(html).onStoreLocalParameter("level", "4", "WEEKLY")
        // The same key is stored under SESSION, WEEKLY and a null scope, yet the read below gets
        // 3, the SESSION value.
        page(html).onStoreLocalParameter("level", "5", null)
        idle()
        page(html).getLocalParameter("onLevel", "level")
        idle()
        // The answer comes back as a call to the named function with the key and the value.
        assertEquals("javascript:onLevel(\"level\",\"3\"  );", lastScript(html))
        page(html).sendEvent("Action", "Game", "Start", "level-3", "{\"score\":5}")
        page(html).sendURLEvent(StandIn.server.url + "/track/impression")
        // serverGot waits until each request has reached the server before going on.
        StandIn.serverGot("\"category\":\"Game\"")
        StandIn.serverGot("GET /track/impression")
        page(html).setDeviceOrientation(0)
        page(html).toggleLoadingState("true")
        idle()
        // Orientation 0 from the page maps to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // single() also checks that only one loading view was added.
        val spinner = (0 until html.childCount).map { html.getChildAt(it) }.filterIsInstance<LoadingProgressView>().single()
        assertEquals(View.VISIBLE, spinner.visibility)
    }

    @Test
    fun dialogsVideoAndVisibility() {
        page(html).onInvokeAboutClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is InfoDialog && ShadowDialog.getLatestDialog().isShowing)
        page(html).onInvokeParentalClick()
        idle()
        answerGate(ShadowDialog.getLatestDialog(), right = true)
        idle()
        // A right answer tells the page that the lock state is now "true".
        assertEquals("javascript:dorlebexOnParentalLockStateChanged('true');", lastScript(html))
        page(html).playVideo("https://cdn.example.com/intro.mp4")
        idle()
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "video/mp4", video.action to video.type)
        // with no app to play it, the video is not opened
        shadowOf(activity.application).checkActivities(true)
        page(html).playVideo("https://cdn.example.com/intro.mp4")
        idle()
        // The first intent was already taken above, so null here means this second call started
        // nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        activity.setContentView(html)
        idle()
        // Attaching the view sends focus(), and removing it below sends blur().
        assertEquals("javascript:focus()", lastScript(html))
        (html.parent as ViewGroup).removeView(html)
        idle()
        assertEquals("javascript:blur()", lastScript(html))
    }
}
