package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Requests the manager's config from the settings server on its own thread. The server's base
 * address is read from the system property [URL_PROPERTY] at request time.
 */
internal class RemoteSettingsLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val enabledFlags: Int,
    private val platformName: String,
    private val platformVersion: String
) : Runnable {

    fun load() {
        Thread(this, "CAS Settings").start()
    }

    override fun run() {
        val error = try {
            val json = request()
            val config = ConfigProvider.parse(json)
            if (config != null) {
                ConfigProvider.save(context, manager.getManagerID(), json)
                CASHandler.post { manager.applyConfig(config) }
                return
            }
            "Invalid remote settings"
        } catch (e: IOException) {
            DebugLogger.e("Load remote settings", e)
            "No connection"
        } catch (e: IllegalStateException) {
            e.message ?: "Remote settings failed"
        }
        // An outdated cached config is still better than none
        if (manager.config.providers.isNotEmpty()) {
            DebugLogger.w("Update Remote settings failed: $error. The cached settings are applied")
            CASHandler.post { manager.applyConfig(null) }
        } else {
            manager.onInitFailed(error)
        }
    }

    private fun request(): String {
        val baseUrl = System.getProperty(URL_PROPERTY)
        if (baseUrl.isNullOrEmpty()) throw IllegalStateException("Settings server address is not set")
        val url = baseUrl.trimEnd('/') + "/" + URLEncoder.encode(manager.getManagerID(), "UTF-8") +
                "?sdk=" + CAS.getSDKVersion() + "&types=" + enabledFlags +
                "&platform=" + URLEncoder.encode(platformName, "UTF-8") +
                "&platformVer=" + URLEncoder.encode(platformVersion, "UTF-8")
        DebugLogger.d("Request remote settings: $url")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> return connection.inputStream.bufferedReader().use { it.readText() }
                HttpURLConnection.HTTP_NOT_FOUND -> throw IllegalStateException("Manager ID not found")
                else -> throw IllegalStateException("Settings server error $code")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val URL_PROPERTY = "cas.settings.url"
    }
}
