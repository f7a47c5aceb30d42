/*
 * Keeps process-wide mediation state in one object: custom key/value data, the session tag, the
 * cancel level and revenue share from the config, debug and test flags, and a lazily built map of
 * network adapters keyed by network name. The map is built on the first read of adapters and skips
 * networks named under the "blockNets" custom data key, so custom data must be present before that
 * first read. applyBuilder copies custom data and then forces the build. applyConfig pushes app
 * IDs, eCPM floors and settings into the built adapters and then initializes those marked for
 * early init. Debug and mute changes are posted on CASHandler to initialized adapters, and
 * initSecondProcess notifies the adapters and drops the map so the next read rebuilds it.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.ConfigProvider
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.AdsSettingsImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal object MediationGlobals {

    /**
     * Concurrent map, so applyBuilder can write while other threads read through getCustomData.
     */
    private val customData = ConcurrentHashMap<String, String>()
    var settings: AdsSettingsImpl? = null
        private set

    // Created adapters, null until first requested
    private var loadedAdapters: Map<String, MediationAdapter>? = null

    /**
     * Builds the map once and caches it in loadedAdapters, so later reads return the same
     * instances until initSecondProcess clears the cache.
     */
    val adapters: Map<String, MediationAdapter>
        get() {
            var adapters = loadedAdapters
            if (adapters == null) {
                // The block list is split on single spaces and matched exactly: "AdMob Vungle"
                // blocks both of those networks, but a network whose name differs only in case is
                // not blocked.
                val blockNets: List<String>? = getCustomData("blockNets")?.split(' ')
                val output = HashMap<String, MediationAdapter>()
                for (network in AdNetwork.values()) {
                    if (network.isEmpty()) {
                        continue
                    }
                    if (blockNets?.contains(network) == true) {
                        val name = AdapterResult.getAdapterName(network)
                        if (name != null) {
                            DebugLogger.d { "Create [$name]: Network in black list" }
                        }
                        continue
                    }
                    val result = AdapterResult.create(network)
                    // A network with no adapter, or whose adapter failed to create, is left out
                    // silently, so getAdapter returns null for it.
                    if (result.isEmpty || result.isFailed) {
                        continue
                    }
                    output[network] = result.adapter ?: continue

                }
                // When debug output is on, lists each adapter with its version. runCatching lets
                // an adapter whose versionAndVerify throws still appear by name.
                if (debugMode) {
                    Log.d("CAS", StringBuilder("Create mediation:").also {
                        for ((network, adapter) in output) {
                            val name = AdapterResult.getAdapterName(network) ?: continue
                            it.append("\n - ")
                            it.append(name)
                            it.append(": ")
                            runCatching {
                                it.append(adapter.versionAndVerify)
                            }
                        }
                    }.toString())
                }
                loadedAdapters = output
                adapters = output
            }
            return adapters
        }

    /**
     * Changed only by a positive cancelNetLvl, so a config carrying 0 keeps the previous level.
     */
    var cancelLevel = 0
        private set
    /**
     * The share kept after commission. A commission of 15 gives 1 - 0.15 = 0.85, while 100 gives
     * 0.
     */
    var revenueShare = 0.90f
        private set

    val lastInterstitialCloseTime = AtomicLong(0)

    var sessionTag = ""
        private set
    var debugMode = false
        private set
    var networkNames: List<String>? = null
    /**
     * Null until the first initTestMode call, which fixes the value for the rest of the process.
     */
    var testMode: Boolean? = null
        private set

    fun isDebugMode() = debugMode

    /** Called on each waterfall log line that is not verbose. */
    fun notifyLogged() {}

    fun getAdapter(net: String) = adapters[net]
    fun getCustomData(key: String) = runCatching {
        customData[key]
    }.getOrNull()

    /**
     * Unlike getAdapter, this reads the cache only and never triggers a build, so it is false for
     * every network before the first build.
     */
    fun hasAdapter(net: String): Boolean = loadedAdapters?.get(net) != null
    /**
     * Writes one character per entry of AdNetwork.values(), in that order. For three networks
     * where only the second has an adapter, the result is "010". Reading adapters here builds the
     * map if needed.
     */
    fun getAdapterStatusMask(): String = buildString {
        val map = adapters
        AdNetwork.values().forEach { net ->
            append(if (map.get(net) == null) '0' else '1')
        }
    }

    fun applyBuilder(builder: ManagerBuilderImpl) {
        if (builder.sessionTag.isNotEmpty()) sessionTag = builder.sessionTag
        if (builder.customData.isNotEmpty()) {
            builder.customData.forEach {
                customData[it.key] = it.value
            }
        }
        // Reading adapters forces the build after the custom data, including any block list, has
        // been copied in.
        val adapters = adapters
    }

    fun applyConfig(data: AdsInternalConfig) {
        if (data.cancelNetLvl > 0) cancelLevel = data.cancelNetLvl
        // Values outside 0..100 leave the previous share unchanged.
        if (data.revenueCommission in 0..100) {
            revenueShare = 1f - data.revenueCommission / 100f
        }
        data.actual = true
        // The provider index also indexes the eCPM arrays in applyNetworkSettings. Null entries
        // are logged and skipped.
        for ((idx, info) in data.providers.withIndex()) {
            if (info != null) {
                applyNetworkSettings(info, data, idx)
            } else {
                DebugLogger.w { "Create are empty info" }
            }
        }
        // All settings have been applied. Early Init networks now
        val adapters = loadedAdapters
        if (adapters != null) {
            for ((_, adapter) in adapters) {
                if (adapter.isEarlyInit) adapter.initialize()
            }
        }
    }

    private fun applyNetworkSettings(
        info: MediationInfoData,
        config: AdsInternalConfig,
        idx: Int
    ) {
        // Providers for a blocked, missing or failed network are ignored.
        val adapter = getAdapter(info.getNet()) ?: return
        // An app ID the adapter already has is kept. AppLovin and MAX both take the AppLovin ID
        // from the config.
        if (adapter.appID.isEmpty()) {
            val appID = when (adapter.net) {
                "AppLovin",
                "MAX",
                -> config.applovin_app_id

                "AdMob" -> config.admob_app_id

                "IronSource" -> config.ironsource_app_id

                else -> null
            }
            if (appID != null) adapter.setAppID(appID)
        }
        // Types 0, 1 and 2 read bEcpm, iEcpm and rEcpm. The size check skips arrays shorter than
        // the provider list, and max keeps the higher floor. With a current floor of 1.5, a config
        // value of 2.0 raises it to 2.0, while 1.0 leaves it at 1.5.
        for (type in 0 until 3) {
            when (type) {
                0 -> config.bEcpm
                1 -> config.iEcpm
                2 -> config.rEcpm
                else -> continue
            }.takeIf { idx < it.size }?.let {
                adapter.adTypeECPM[type] = max(it[idx], adapter.adTypeECPM[type])
            }
        }
        // A failing adapter is logged and does not stop the other providers from being applied.
        runCatching {
            adapter.prepareSettings(info)
        }.onFailure {
            DebugLogger.d {
                "Apply settings [${info.identifier}] with error: $it"
            }
        }
    }

    fun setNativeDebug(isDebug: Boolean) {
        // Returns early when the value is unchanged, so adapters are notified only on a real
        // change, and only if the map is already built.
        if (debugMode == isDebug) return
        DebugLogger.w { "Native debug mode changed to $isDebug" }
        debugMode = isDebug
        CASHandler.post {
            loadedAdapters?.notifyDebugChanged(isDebug)
        }
    }

    /**
     * The mute state is not stored, so adapters built later do not receive this value from here.
     */
    fun setMuteAdSounds(mute: Boolean) {
        CASHandler.post {
            loadedAdapters?.notifyMuteChanged(mute)
        }
    }

    fun initTestMode(context: Context, testMode: Boolean): Boolean {
        // Later calls return the stored value and ignore their argument.
        this.testMode?.let { return it }
        this.testMode = testMode
        if (testMode) return true
        val deviceId = ConfigProvider.getDeviceId(context)
        // A device ID that cannot be read leaves testMode stored as false, so every later call
        // also returns false.
        if (deviceId == null) {
            DebugLogger.w { "Get device id failed" }
            return false
        }
        for (testId in CAS.settings.testDeviceIDs) {
            if (deviceId == testId) {
                DebugLogger.w { "Test ads mode is activated because your device is listed for testing." }
                this.testMode = true
                break
            }
        }
        // Logs the device ID info when no test ID matched.
        if (this.testMode == false) {
            Log.i("CAS", ConfigProvider.deviceIdInfo(deviceId))
            return false
        }
        return true
    }

    fun initSecondProcess(context: Context) {
        testMode = true
        DebugLogger.d {
            "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is only initialized in the main process."
        }
        debugMode = false
        // Reads adapters, which builds the map if needed so every adapter gets the notice. The
        // cache is then cleared, so the next read creates new adapters.
        adapters.notifyInitSecondProcess(context)
        loadedAdapters = null
    }

    /**
     * Only initialized adapters are told. A throwing adapter is logged and the loop continues with
     * the rest.
     */
    private fun Map<String, MediationAdapter>.notifyDebugChanged(isDebug: Boolean) {
        for ((_, adapter) in this) {
            runCatching {
                if (adapter.isInitialized) adapter.onDebugModeChanged(isDebug)
            }.onFailure {
                DebugLogger.e(it) { "Build bidding request ${adapter.net}" }
            }
        }
    }

    /**
     * Same pattern as notifyDebugChanged, applied to the mute state.
     */
    private fun Map<String, MediationAdapter>.notifyMuteChanged(mute: Boolean) {
        for ((_, adapter) in this) {
            runCatching {
                if (adapter.isInitialized) adapter.onMuteAdSoundsChanged(mute)
            }.onFailure {
                DebugLogger.e(it) { "Build bidding request ${adapter.net}" }
            }
        }
    }

    /**
     * Every adapter is notified whether or not it is initialized, and failures are logged per
     * adapter.
     */
    private fun Map<String, MediationAdapter>.notifyInitSecondProcess(context: Context) {
        for ((_, adapter) in this) {
            runCatching {
                adapter.onInitSecondProcess(context)
            }.onFailure {
                DebugLogger.e(it) { "Init second process ${adapter.net}" }
            }
        }
    }
}
