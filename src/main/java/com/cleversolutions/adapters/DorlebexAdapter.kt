/*
 * Connects the mediation framework to the Dorlebex SDK: it fills in the app ID and token from
 * mediation settings, validates them, initializes the SDK and creates one agent per ad format. The
 * init result reaches the framework in one of two ways. If the SDK is already initialised, it is
 * reported at once. Otherwise it arrives later as an EventBus event whose numeric code is mapped
 * to success or error, which is why the adapter must be registered on the bus before initialize
 * runs. A debug mode change switches three logging flags together.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.dorlebex.DorlebexBannerAgent
import com.cleversolutions.adapters.dorlebex.DorlebexFullscreenAgent
import com.cleversolutions.adapters.dorlebex.DorlebexLog
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.dorlebex.sdk.api.DorlebexAdFormat
import com.dorlebex.sdk.api.DorlebexSDK
import com.dorlebex.sdk.api.general.DorlebexEvent
import com.dorlebex.sdk.api.general.utils.DebugUtils
import com.dorlebex.sdk.api.interfaces.DorlebexInitListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class DorlebexAdapter : MediationAdapter("Dorlebex"), DorlebexInitListener {

    override fun getAdapterVersion(): String = "8.9.7.2"

    override fun getRequiredVersion(): String = ""

    override fun getVersionAndVerify(): String {
        return DorlebexSDK.getSDKVersion()
    }

    override fun getVerifyError(): String {
        val id = getAppID()
        if (id.isEmpty()) return "App Id is empty"
        // The token is checked before the ID is parsed, so a bad token is reported first. For
        // example, ID "12a" with token "t" fails with "App Id must be an integer", while ID "12a"
        // with an empty token fails on the token.
        if (appToken.isEmpty() || appToken.length > 48) return "App Token must have 1-48 size"
        try {
            id.toLong()
        } catch (e: NumberFormatException) {
            return "App Id must be an integer"
        }
        // An empty string means the settings passed every check.
        return ""
    }

    override fun prepareSettings(info: MediationInfo) {
        // Settings are read only when either value is missing, and then both are overwritten from
        // the "AppID" and "Token" keys. A missing key gives an empty string, which getVerifyError
        // then rejects.
        if (getAppID().isEmpty() || appToken.isEmpty()) {
            val settings = info.readSettings()
            setAppID(settings.optString("AppID", ""))
            appToken = settings.optString("Token", "")
        }
    }

    override fun initMain() {
        val activity = getContextService().getActivity()
        onDebugModeChanged(getSettings().getDebugMode())

        // Registered before initialize so an init event posted on the bus is not missed; once only,
        // since EventBus throws on a second registration.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        // An already initialised SDK posts no init event, so success is reported directly here.
        if (DorlebexSDK.isInitialised()) {
            onInitSuccess()
        } else {
            DorlebexSDK.initialize(activity, getAppID(), appToken)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent? {
        return DorlebexFullscreenAgent(DorlebexAdFormat.AdType.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent? {
        return DorlebexFullscreenAgent(DorlebexAdFormat.AdType.REWARDED_VIDEO)
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent? {
        // Any size smaller than 320x50 in either dimension throws NotImplementedError instead of
        // returning null.
        if (size.getHeight() < 50 || size.getWidth() < 320) throw NotImplementedError()
        return DorlebexBannerAgent()
    }

    override fun onDebugModeChanged(isDebugMode: Boolean) {
        DebugUtils.setDebugEnabled(isDebugMode)
        DorlebexLog.loggingEnabled = isDebugMode
        DorlebexSDK.setLoggingEnabled(isDebugMode)
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

    override fun onInitError(error: String) {
        onInitialized(false, error)
    }

    // Event codes: 1 - initialized, 2 - no server result, 3 - validation exception
    @Subscribe
    fun onHandleEvent(event: DorlebexEvent) {
        // Event codes other than 1, 2 and 3 are ignored.
        when (event.code) {
            1 -> onInitSuccess()
            2 -> onInitError("No server result")
            3 -> onInitError("Validation exception")
        }
    }

    /**
     * Set by prepareSettings, validated by getVerifyError and passed to initialize in initMain.
     */
    private var appToken: String = ""

}
