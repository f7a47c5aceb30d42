package com.cleversolutions

import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.mediation.MediationGlobals
import org.robolectric.Shadows.shadowOf
import server.SettingsServer
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A cross-promo house ad entry of a remote config. */
fun psvTarget(label: String, lvl: Int = 0, settings: String = """{\"title\": \"Ad $label\", \"url\": \"https://example.com/$label\"}""") =
    """{"net": "PSVTarget", "label": "$label", "lvl": $lvl, "settings": "$settings"}"""

/** Remote config listing the providers for every ad type. */
fun remoteConfig(ecpm: List<Float>, vararg providers: String): String {
    // For three providers this is "0, 1, 2", so every ad type's waterfall lists all providers in
    // the given order.
    val all = providers.indices.joinToString()
    return """{"providers": [${providers.joinToString()}], "Banner": [$all], "Interstitial": [$all],
        "Rewarded": [$all], "bEcpm": $ecpm, "iEcpm": $ecpm, "rEcpm": $ecpm, "revenueCommission": 0}"""
}

/** Starts the settings server stand-in on the configs (manager ID to JSON) and points the SDK at it. */
fun startSettingsServer(configs: Map<String, String>): SettingsServer {
    // The test mode is fixed for the process by its first manager
    MediationGlobals::class.java.getDeclaredField("testMode").apply { isAccessible = true }.set(null, null)
    val dir = Files.createTempDirectory("settings").toFile()
    // Each config is the file "<manager ID>.json" in a fresh temporary directory.
    configs.forEach { (id, json) -> File(dir, "$id.json").writeText(json) }
    return SettingsServer(0, dir).also { System.setProperty(RemoteSettingsLoader.URL_PROPERTY, it.url) }
}

/** Runs the main looper until the condition holds; the SDK's worker thread runs on its own. */
fun await(condition: () -> Boolean) {
    // The ten-second limit turns a condition that never holds into a failure instead of a hang.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
    }
}

/** Waits until the work already posted to the SDK's worker thread has run. */
fun drainWorker() {
    val latch = CountDownLatch(1)
    // The latch runs after the worker's earlier posts. Idling the main looper afterwards runs what
    // they posted back.
    CASHandler.post { latch.countDown() }
    check(latch.await(10, TimeUnit.SECONDS)) { "Worker timed out" }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Records the AdCallback events as text. */
class RecordingCallback : AdCallback {
    /**
     * Synchronized because the callbacks may come on threads other than the test's.
     */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    override fun onShown(ad: AdStatusHandler) { events.add("shown ${ad.adType} ${ad.network} ${ad.cpm}") }
    override fun onShowFailed(message: String) { events.add("failed $message") }
    override fun onClicked() { events.add("clicked") }
    override fun onComplete() { events.add("complete") }
    override fun onClosed() { events.add("closed") }
}
