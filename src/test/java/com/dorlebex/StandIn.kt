package com.dorlebex

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.server_connect.ServerConnector
import com.dorlebex.sdk.api.ui_views.html_view.HtmlAdView
import com.dorlebex.server.DorlebexAdServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The ad server stand-in and the page's side of the DorlebexAndroid bridge, for the SDK tests. */
object StandIn {
    const val PUBLISHER = "20514"
    const val TOKEN = "k7Qm2xTz9LpV4sHd"

    /**
     * Started once per process on first use; the property points the SDK's connector at it.
     */
    val server: DorlebexAdServer by lazy {
        DorlebexAdServer.start().also { System.setProperty(ServerConnector.SERVER_URL_PROPERTY, it.url) }
    }

    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun initSdk(activity: Activity) {
        // Reading the property starts the server before the SDK can send a request.
        server
        // The SDK stays initialized for the process, so later tests skip this.
        if (!DorlebexSDK.isInitialised()) {
            DorlebexSDK.initialize(activity, PUBLISHER, TOKEN)
            waitUntil { DorlebexSDK.isInitialised() }
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs main-looper work until the condition holds; requests run on a background thread. */
    fun waitUntil(condition: () -> Boolean) {
        // Ten seconds of wall time, then check throws IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            // The sleep gives the background request thread time to run.
            Thread.sleep(10)
        }
    }

    fun serverGot(text: String) = waitUntil { server.hits().any { it.contains(text) } }

    /** The bridge object the page calls as window.DorlebexAndroid. */
    fun page(html: HtmlAdView) = shadowOf(html.webView).getJavascriptInterface("DorlebexAndroid") as HtmlAdView

    fun lastScript(html: HtmlAdView): String? = shadowOf(html.webView).lastEvaluatedJavascript

    /** The banner page answers the alive check and reports its view ready; a pending load then runs. */
    fun pageUp(html: HtmlAdView) {
        // The alive check is expected after two seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        check(lastScript(html) == "javascript:check()") { "no alive check: ${lastScript(html)}" }
        // The page must answer "alive" before it reports ready.
        page(html).onInvokeUrlResponse("alive")
        page(html).onViewReady()
        idle()
    }

    /** Answers the parental gate's "a x b = ?" question, rightly or not, and presses OK. */
    fun answerGate(dialog: Dialog, right: Boolean) {
        val views = mutableListOf<View>()
        fun walk(v: View) { views += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(dialog.window!!.decorView)
        // Throws when no text matches the question pattern.
        val (a, b) = views.filterIsInstance<TextView>().firstNotNullOf { Regex("""(\d+) x (\d+) = \?""").find(it.text) }.destructured
        // A wrong answer is the product plus one, e.g. 3 x 4 gets 13.
        views.filterIsInstance<EditText>().first().setText((a.toInt() * b.toInt() + if (right) 0 else 1).toString())
        views.filterIsInstance<Button>().first().performClick()
    }
}
