package com.cleversolutions.targetad

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * House ad of the cross-promo network: the title and destination link come from the network's
 * settings in the config.
 */
internal class TargetAdContent(val title: String, val url: String)

/**
 * Engine of the cross-promo network. House ads need no server, so the controller only keeps the
 * context and the modes the adapter sets before start().
 */
internal object TargetAdController {

    const val VERSION = "2.9.2-rc1"

    private var contextService: ContextService? = null
    private var demoMode = false
    private var tabletMode = false
    private var debugMode = false
    private var started = false

    fun setDemoMode(demo: Boolean) {
        demoMode = demo
    }

    fun setContext(service: ContextService) {
        contextService = service
    }

    fun setTabletMode(tablet: Boolean) {
        tabletMode = tablet
    }

    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    fun isTabletMode() = tabletMode

    fun isStarted() = started

    fun start() {
        started = true
        log("Started" + (if (demoMode) " in demo mode" else "") + (if (tabletMode) " for tablet" else ""))
    }

    /**
     * Reads the house ad from the network's settings. Demo mode falls back to a test ad for the
     * app's own store page; otherwise a missing field throws NotFoundIDException.
     */
    fun readContent(info: MediationInfo): TargetAdContent {
        if (!demoMode) return TargetAdContent(info.value("title", ""), info.value("url", ""))
        val store = "https://play.google.com/store/apps/details?id=" +
                contextService?.getContext()?.packageName
        return TargetAdContent(info.value("title", "", "Test Ad"), info.value("url", "", store))
    }

    fun openDestination(context: Context, content: TargetAdContent) {
        log("Open " + content.url)
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w("CAS", "[PSVTarget] No activity to open " + content.url)
        }
    }

    private fun log(message: String) {
        if (debugMode) Log.d("CAS", "[PSVTarget] $message")
    }
}
