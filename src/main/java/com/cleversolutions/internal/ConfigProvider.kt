package com.cleversolutions.internal

import android.content.Context
import android.provider.Settings
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationInfoData
import com.google.gson.Gson

/**
 * Remote settings cache, the bundled test config and the shared constants of requests.
 */
internal object ConfigProvider {
    /**
     * Holds config_, version_ and time_ entries, one set per manager ID.
     */
    private const val PREFS_NAME = "com.cleversolutions.ads.settings"
    // A cached config is current for 24 hours and for the SDK version that saved it
    private const val CACHE_LIFETIME = 24 * 60 * 60 * 1000L

    /** Networks of the bundled test config, in waterfall order */
    private val demoNetworks = arrayOf("PSVTarget", "Dorlebex")

    /** First delay between agent retries, in millis; it grows on each failure. */
    val retryDelay = 10000L

    /** The bundled test config; built anew on each read, since applying it marks it actual. */
    val defaultConfig: AdsInternalConfig
        get() = AdsInternalConfig().apply {
            // One provider per demo network; every waterfall lists all of them in order, Banner =
            // [0, 1].
            providers = Array(demoNetworks.size) { MediationInfoData(demoNetworks[it]) }
            Banner = IntArray(demoNetworks.size) { it }
            // The three waterfalls share one array, so changing one changes all.
            Interstitial = Banner
            Rewarded = Banner
            waterfallName = "Test"
        }

    /** The bundled last page ad of test mode: the app's own store page. */
    val lastPageAdContent: LastPageAdContent?
        get() = ActivityTracker.getContextOrNull()?.let {
            // Null until ActivityTracker knows a context.
            LastPageAdContent(
                "Test ad", "Shown when no network fills in test mode",
                "https://play.google.com/store/apps/details?id=" + it.packageName
            )
        }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the cached config of the manager, or an empty one. Only a config saved less than
     * CACHE_LIFETIME ago by this SDK version is actual.
     */
    fun loadCached(context: Context, managerId: String): AdsInternalConfig {
        val prefs = preferences(context)
        // Nothing cached gives an empty config that is not actual.
        val json = prefs.getString("config_$managerId", null) ?: return AdsInternalConfig()
        // An unparsable cache also gives an empty config.
        val config = parse(json) ?: return AdsInternalConfig()
        // Both checks must pass; a missing time reads as 0, so that config is stale. E.g. saved at
        // t, it is actual until t + 86400000 ms.
        config.actual = prefs.getString("version_$managerId", null) == CAS.getSDKVersion()
                && prefs.getLong("time_$managerId", 0L) + CACHE_LIFETIME > System.currentTimeMillis()
        return config
    }

    fun save(context: Context, managerId: String, json: String) {
        // apply writes in the background, so the save may not be on disk when this returns.
        preferences(context).edit()
            .putString("config_$managerId", json)
            .putString("version_$managerId", CAS.getSDKVersion())
            .putLong("time_$managerId", System.currentTimeMillis())
            .apply()
    }

    fun parse(json: String): AdsInternalConfig? = try {
        // Gson returns null for empty input, so callers get null then too.
        Gson().fromJson(json, AdsInternalConfig::class.java)
    } catch (e: Throwable) {
        // Any parse failure is logged and reads as no config.
        DebugLogger.e("Parse remote settings", e)
        null
    }

    /** The ID this device is listed by in AdsSettings.testDeviceIDs. */
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun deviceIdInfo(deviceId: String) =
        "To get test ads on this device, add \"$deviceId\" to CAS.settings.testDeviceIDs"

    /**
     * Codes 3 and 1001 share one text; an unknown code is shown as "Error" with its number.
     */
    fun getErrorMessage(code: Int): String = when (code) {
        0 -> "Internal error"
        2 -> "No internet connection detected"
        3, 1001 -> "No Fill"
        5 -> "Adapter not found"
        6 -> "Invalid configuration"
        1002 -> "Manager is disabled"
        2001 -> "Interval between impressions has not yet passed"
        2002 -> "Another ad is already displayed"
        2003 -> "Application is paused"
        else -> "Error $code"
    }

    /** The text a show failure reports for the result code. */
    fun toResult(code: Int): String = getErrorMessage(code)

    /**
     * A fixed 50 s for every request.
     */
    fun getRequestTimeout(): Long = 50000L

    fun formatPrice(value: Double): String = FormatUtils.formatDouble(value)
}
