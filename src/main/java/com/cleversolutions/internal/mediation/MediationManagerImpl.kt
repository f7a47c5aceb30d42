/*
 * Implements a mediation manager that turns public calls into ManagerAction runnables handed to
 * CASHandler, so loading, showing, enabling, banner and app-return work all pass through one
 * dispatch switch. Construction posts INITIALIZE, which picks the test config, a cached config
 * that is still actual, or starts a RemoteSettingsLoader. applyConfig then pushes the config into
 * the settings, network registry, event logger, globals and bidding helper. Init listeners are
 * told through INIT_COMPLETE, and createControllers replaces the empty placeholder controllers
 * with ones built from the config's unit lists. Banner controllers are kept per AdSize in
 * insertion order and are made on the first request for each size.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdEventLogger
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.AppReturnManager
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.ConfigProvider
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.FlagResolver
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.NetworkRegistry
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.bidding.BiddingHelper
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.content.FullscreenContent
import java.lang.ref.WeakReference

/**
 * Each controller it creates gets a weak reference back to this manager, and ActivityTracker also
 * holds it weakly.
 */
internal class MediationManagerImpl(builder: ManagerBuilderImpl) : MediationManager {

    /**
     * Assigned once in init from the builder; used as the ActivityTracker key and passed to the
     * config cache, the bidding helper and the completion log.
     */
    private val managerID: String

    /**
     * Receives onCASInitialized on success or failure; applyConfig checks it to choose between
     * INIT_COMPLETE and building controllers directly.
     */
    internal val initListeners = CASEvent<InitializationListener>()

    // Settings
    private var enabledFlags = builder.enabledFlags
    /**
     * Set true only in createControllers; showBanner reads it to choose between the config's
     * banner units and an empty unit list.
     */
    internal var initialized = false
    /**
     * Starts as a default config so the placeholder controllers built in init have one; initialize
     * and applyConfig replace it.
     */
    internal var config: AdsInternalConfig = AdsInternalConfig()

    // Controllers
    private var bannerControllers: MutableMap<AdSize, BannerController> = LinkedHashMap()
    /**
     * Replaced, not mutated, by createControllers, so callers such as isInterstitialReady always
     * see the current instance.
     */
    private var interstitialController: AdRequestController
    private var rewardedController: AdRequestController

    // Banner
    private var adSize: AdSize = AdSize.BANNER

    override fun getBannerSize() = adSize

    override fun setBannerSize(value: AdSize) {
        if (adSize == value) return
        DebugLogger.v("Banner size changed to $value")
        // The old size is passed as the map key and the new size as the target, so the
        // controller registered under the previous size lets its queued containers that already
        // have the new size load again. The field is assigned only after the action is built,
        // so the old value is the one captured.
        CASHandler.runOnWorker(ManagerAction(CHANGE_BANNER_SIZE, adSize, value))
        adSize = value
    }

    // Last Page
    private var lastPage: LastPageAdContent? = null

    override fun getLastPageAdContent() = lastPage

    /**
     * A content with an empty destinationURL is rejected and also clears any content set earlier,
     * because lastPage becomes null rather than keeping the old value.
     */
    override fun setLastPageAdContent(value: LastPageAdContent?) {
        lastPage = if (value != null && value.destinationURL.isEmpty()) {
            DebugLogger.e("Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.")
            null
        } else value
    }

    // Events
    private val adLoadEvent = CASEvent<AdLoadCallback>()
    /**
     * Fired by dispatchStatus and exposed through getOnStatusChanged.
     */
    private val statusEvent = CASEvent<AdStatusListener>()


    override fun getManagerID() = managerID

    /**
     * Order matters: the id and listener are stored, placeholder controllers are created so calls
     * can reach them before any config exists, the manager is registered, and only then is
     * INITIALIZE posted with the builder.
     */
    init {
        managerID = builder.managerId
        builder.initListener?.also {
            initListeners.add(it)
        }
        // Empty unit array for the placeholders; createControllers later swaps in the config's
        // real units.
        val noUnits = IntArray(0)
        val weakRef = WeakReference(this)
        interstitialController =
            AdRequestController(AdType.Interstitial, config, noUnits, null).apply {
                setManager(weakRef)
            }
        rewardedController = AdRequestController(AdType.Rewarded, config, noUnits, null).apply {
            setManager(weakRef)
        }
        // Keyed by managerID, so a second manager built with the same id replaces this entry.
        ActivityTracker.managers[managerID] = weakRef
        ActivityTracker.register(this)
        CASHandler.post(ManagerAction(INITIALIZE, builder))
    }

    /**
     * The action code picks the branch; first and second are untyped payloads whose types depend
     * on it, e.g. CHANGE_BANNER_SIZE carries two AdSize values and CHANGE_ENABLED_STATE an AdType
     * and a Boolean. Casts with as throw on a wrong payload type, while those with as? give null.
     */
    private inner class ManagerAction(
        private val action: Int,
        private val first: Any? = null,
        private val second: Any? = null
    ) : Runnable {

        override fun run() {
            when (action) {
                INITIALIZE -> initialize(first as ManagerBuilderImpl)
                LOAD_INTERSTITIAL -> interstitialController.apply {
                    // Pending state is cleared before each explicit load request.
                    clearPending()
                    load()
                }
                LOAD_REWARDED -> rewardedController.apply {
                    clearPending()
                    load()
                }
                SHOW_INTERSTITIAL -> {
                    // The deprecated show(type, callback) posts null here, so the controller
                    // receives a null activity.
                    val activity = first as? Activity
                    interstitialController.show(activity, second as? AdCallback, true)
                }
                SHOW_REWARDED -> {
                    val activity = first as? Activity
                    rewardedController.show(activity, second as? AdCallback, false)
                }
                CHANGE_ENABLED_STATE -> {
                    val type = first as AdType
                    val flag = type.toFlag()
                    // Example: flags 0b011 with enabling rewarded (4) gives 0b111; disabling
                    // interstitial (2) gives 0b011 and 0b...101, i.e. 0b001.
                    enabledFlags = if (second as Boolean) enabledFlags or flag
                    else enabledFlags and flag.inv()
                    // The new flags are persisted only when a context is available; otherwise the
                    // change lives only in memory.
                    ActivityTracker.getContextOrNull()?.also { ctx ->
                        FlagResolver.store(FlagResolver.preferences(ctx), ctx, enabledFlags)
                    }
                    // Only enabling triggers autoLoad; disabling changes the flags but leaves the
                    // controllers untouched.
                    if (second) {
                        // 1 - banner, 2 - interstitial, 4 - rewarded
                        when (flag) {
                            1 -> bannerControllers.forEach { entry ->
                                entry.value.autoLoad()
                            }
                            2 -> interstitialController.autoLoad()
                            4 -> rewardedController.autoLoad()
                        }
                    }
                }
                // When no controller is registered under the old size, nothing happens.
                CHANGE_BANNER_SIZE -> bannerControllers[first as AdSize]?.also { controller ->
                    controller.tryLoadForSize(second as AdSize)
                }
                REQUEST_BANNER -> showBanner(first as AdContainer, second as? BannerContent)
                INIT_COMPLETE -> {
                    // A null error in InitialConfiguration signals success. INIT_FAILED passes the
                    // error message of the settings load in that position instead.
                    val event = InitialConfiguration(null, this@MediationManagerImpl)
                    initListeners.invoke { it.onCASInitialized(event) }
                    // Cleared after the success callback so a later completion cannot notify the
                    // same listeners twice; controllers are built only after listeners have run.
                    initListeners.clear()
                    CASHandler.post(ManagerAction(CREATE_CONTROLLERS))
                }
                INIT_FAILED -> {
                    // Unlike the success branch, the listeners stay registered after a failure.
                    val event = InitialConfiguration(first as String, this@MediationManagerImpl)
                    initListeners.invoke { it.onCASInitialized(event) }
                }
                CREATE_CONTROLLERS -> createControllers()
                APP_RETURN_ADS -> AppReturnManager.setAppReturnAds(
                    this@MediationManagerImpl, first as AdCallback
                )
                DISABLE_APP_RETURN -> AppReturnManager.disableAppReturnAds(this@MediationManagerImpl)
                SKIP_APP_RETURN -> AppReturnManager.skipNextAppReturnAds()
            }
        }
    }


    /**
     * One controller per banner size: a missing one is created with the config's banner units once
     * initialized is true, or with none before that, in which case createControllers rebuilds it
     * later. The size is stored through FlagResolver before the container is queued.
     */
    internal fun showBanner(container: AdContainer, content: BannerContent?) {
        val controller = bannerControllers[container.size]
        if (controller == null) {
            val newController: BannerController
            if (initialized) {
                newController =
                    BannerController(AdType.Banner, config, config.Banner, container.size)
            } else {
                newController = BannerController(AdType.Banner, config, IntArray(0), container.size)
            }
            newController.setManager(WeakReference(this))
            FlagResolver.run {
                store(preferences(container.context), container.context, container.size)
            }
            bannerControllers[container.size] = newController
            newController.enqueue(container, content)
        } else {
            controller.enqueue(container, content)
        }
    }


    private fun initialize(builder: ManagerBuilderImpl) {
        // The builder's context wins; otherwise the tracked activity context is used.
        val ctx = builder.context ?: ActivityTracker.getContext()
        CASHandler.startNetworkMonitor(ctx)
        MediationGlobals.applyBuilder(builder)
        NetworkRegistry.register(ctx)

        // The test path skips the cache and remote load entirely and fills lastPage only when the
        // user has not set one.
        if (MediationGlobals.initTestMode(ctx, builder.testMode)) {
            config = ConfigProvider.defaultConfig // Testing Config
            DebugLogger.d("Apply DEMO ad data for test")
            if (lastPage == null) {
                lastPage = ConfigProvider.lastPageAdContent
            }
            applyConfig(null)
            return
        }
        config = ConfigProvider.loadCached(ctx, managerID)
        // A cached config marked actual is applied at once; otherwise the loader is given this
        // manager, the enabled flags and the platform name and version, falling back to
        // CAS.settings when the builder has none.
        if (config.actual) {
            DebugLogger.d("Remote Settings loaded from cache")
            applyConfig(null)
        } else {
            DebugLogger.d("Require update Remote Settings")
            RemoteSettingsLoader(
                ctx,
                this,
                enabledFlags,
                builder.platformName ?: CAS.settings.pluginPlatformName,
                builder.platformVersion ?: CAS.settings.pluginPlatformVersion
            ).load()
        }
    }

    /**
     * A null argument keeps the current config, as the test and cached paths do; a non-null one
     * replaces it before being pushed to the settings, network registry, event logger, globals and
     * bidding helper in that order.
     */
    fun applyConfig(newConfig: AdsInternalConfig?) {
        newConfig?.also { config ->
            DebugLogger.d("Update Remote settings success")
            this.config = config
        }
        var ctx = ActivityTracker.getContext()
        (CAS.settings as AdsSettingsImpl).applyConfig(ctx, config)
        NetworkRegistry.applyConfig(ctx, config)
        AdEventLogger.register(this)
        MediationGlobals.applyConfig(config)
        BiddingHelper.applyRemoteData(ctx, config, managerID)

        // Initialization Complete
        if (isDemoAdMode()) {
            DebugLogger.e(
                "Initialization complete in TEST AD MODE by CAS version: ${CAS.getSDKVersion()} " +
                        "for enabled placements: ${enabledFlags.toString(2)}\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                        "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.d(
                "CAS",
                "Initialization complete with id: $managerID by CAS version: " +
                        "${CAS.getSDKVersion()} for enabled placements: ${enabledFlags.toString(2)}"
            )
        }
        // With a root entry, completion goes through INIT_COMPLETE on the main handler, which
        // notifies and then posts CREATE_CONTROLLERS; otherwise controllers are built right here.
        if (initListeners.root != null) {
            CASHandler.main(ManagerAction(INIT_COMPLETE))
        } else {
            createControllers()
        }
    }

    private fun createControllers() {
        // If validateOrPost returns false the method returns at once, and the action handed to it
        // calls createControllers again when it runs.
        if (!CASHandler.validateOrPost(ManagerAction(CREATE_CONTROLLERS))) return
        initialized = true
        val weakRef = WeakReference(this)
        val newBannerMap = LinkedHashMap<AdSize, BannerController>()
        // Each existing banner size gets a fresh controller with the config's banner units, built
        // in the same key order, and the old one is passed to releaseFrom.
        bannerControllers.forEach {
            val newBanner =
                BannerController(AdType.Banner, config, config.Banner, it.key)
            newBanner.setManager(weakRef)
            newBanner.releaseFrom(it.value)
            newBannerMap[it.key] = newBanner
        }
        bannerControllers = newBannerMap
        val newInterstitial = AdRequestController(
            AdType.Interstitial, config, config.Interstitial, null
        )
        newInterstitial.setManager(weakRef)
        // The old interstitial is passed to releaseFrom only while interstitial is enabled; e.g.
        // flags 0b101 and 2 give 0, so it is dropped.
        if (enabledFlags and 2 == 2) {
            newInterstitial.releaseFrom(interstitialController)
        }
        interstitialController = newInterstitial
        val newRewarded =
            AdRequestController(AdType.Rewarded, config, config.Rewarded, null)
        newRewarded.setManager(weakRef)
        if (enabledFlags and 4 == 4) {
            newRewarded.releaseFrom(rewardedController)
        }
        rewardedController = newRewarded
    }


    // Manager Controller
    override fun isDemoAdMode(): Boolean {
        // The explicit == true comparison treats anything but true, including null, as false.
        return MediationGlobals.testMode == true
    }

    override fun isFullscreenAdVisible(): Boolean {
        return FullscreenContent.isShowing
    }

    override fun getMediationOrder(type: AdType): List<MediationInfo> {
        // Banner lookups use the current banner size; this reports the waterfall, not the bidding
        // units.
        return getInternalRef(type, false, adSize)?.first ?: emptyList()
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler> {
        // Null handlers are dropped from the waterfall agent list.
        return getInternalRef(type, false, adSize)?.second?.filterNotNull() ?: emptyList()
    }


    override fun getLastActiveMediation(type: AdType): String {
        return ""
    }

    override fun getOnAdLoadEvent() = adLoadEvent

    override fun getOnStatusChanged() = statusEvent

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Example: flags 0b011 and rewarded flag 4 give 0, which is not 4, so rewarded reads as
        // disabled.
        return enabledFlags and flag == flag
    }

    override fun setEnabled(type: AdType, value: Boolean) {
        DebugLogger.v("Set enabled processing by user of type $type to $value")
        CASHandler.runOnWorker(ManagerAction(CHANGE_ENABLED_STATE, type, value))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.runOnWorker(ManagerAction(APP_RETURN_ADS, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.runOnWorker(ManagerAction(DISABLE_APP_RETURN))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.runOnWorker(ManagerAction(SKIP_APP_RETURN))
    }

    override fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        return false
    }

    override fun setManualPauseControl(manualPause: Boolean) {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    // Interstitial Controller
    override fun loadInterstitial() {
        CASHandler.runOnWorker(ManagerAction(LOAD_INTERSTITIAL))
    }

    override fun isInterstitialReady(): Boolean {
        // Before createControllers this asks the placeholder controller that has no units.
        return interstitialController.shouldRequest(true, true)
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.runOnWorker(ManagerAction(SHOW_INTERSTITIAL, activity, callback))
    }

    // Rewarded Controller
    override fun loadRewardedAd() {
        CASHandler.runOnWorker(ManagerAction(LOAD_REWARDED))
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedController.shouldRequest(true, false)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.runOnWorker(ManagerAction(SHOW_REWARDED, activity, callback))
    }

    override fun loadRewardedVideo() = loadRewardedAd()


    // No Callback Controller Logic
    @Suppress("DEPRECATION")
    override fun isAdReady(type: AdType): Boolean {
        if (type == AdType.Banner) return false
        // A banner always reports not ready. Interstitial and rewarded use the same checks as
        // isInterstitialReady and isRewardedAdReady.
        return getController(type)?.shouldRequest(true, type == AdType.Interstitial) ?: false
    }

    override fun show(type: AdType) {
        show(type, null)
    }

    @Deprecated("")
    override fun show(type: AdType, callback: AdCallback?) {
        // Only Interstitial and Rewarded map to an action; any other type logs an error and
        // returns without posting.
        val action: Int = when (type) {
            AdType.Interstitial -> SHOW_INTERSTITIAL
            AdType.Rewarded -> SHOW_REWARDED
            else -> {
                DebugLogger.e("You are trying to show an invalid ad type. Only Interstitial and Rewarded Ads are supported.")
                return
            }
        }
        CASHandler.runOnWorker(ManagerAction(action, null, callback))
    }

    @Deprecated("")
    override fun hideBanner() {
    }


    // Internal dependencies
    override fun getInternalRef(
        type: AdType, bidding: Boolean, size: AdSize?
    ): Pair<List<MediationInfo>, List<AdStatusHandler?>>? {
        // Banners are found by size, so a null or unregistered size yields a null result, as does
        // any type without a controller.
        val controller: AdRequestController?
        if (type === AdType.Banner) {
            controller = bannerControllers[size]
        } else {
            controller = getController(type)
        }
        if (controller != null) {
            return if (bidding) {
                // The same handler list becomes the second element and, mapped to its data, the
                // first, so both lists share indexes.
                val handlers = controller.getBiddingRequest().units.toMutableList()
                Pair(handlers.map { h -> h.data }, handlers)
            } else {
                controller.getWaterfallRequest().run {
                    Pair(netData, agents.asList())
                }
            }
        }
        return null
    }

    /** The settings load failed with no usable config: the init listeners get the error. */
    fun onInitFailed(error: String) {
        // Runs on the main handler, where INIT_FAILED delivers the error string to the init
        // listeners.
        CASHandler.main(ManagerAction(INIT_FAILED, error))
    }

    fun requestBanner(container: AdContainer, content: BannerContent?) {
        CASHandler.post(ManagerAction(REQUEST_BANNER, container, content))
    }

    fun dispatchStatus(status: AdStatusHandler) {
        // Listeners are called synchronously on whatever thread invokes dispatchStatus.
        statusEvent.invoke { it.onAdStatusChanged(status) }
    }


    // Helpers

    fun getController(type: AdType): AdRequestController? = when (type) {
        AdType.Interstitial -> interstitialController
        AdType.Rewarded -> rewardedController
        else -> null
    }

    companion object {

        /**
         * Action codes read only by ManagerAction.run; the dispatch needs them to be distinct, not
         * contiguous.
         */
        private const val INITIALIZE = 1
        private const val LOAD_INTERSTITIAL = 2
        private const val LOAD_REWARDED = 3
        private const val SHOW_INTERSTITIAL = 4
        private const val SHOW_REWARDED = 5
        private const val CHANGE_ENABLED_STATE = 7
        private const val CHANGE_BANNER_SIZE = 8
        private const val REQUEST_BANNER = 11
        private const val INIT_COMPLETE = 15
        private const val INIT_FAILED = 20
        private const val CREATE_CONTROLLERS = 19
        private const val APP_RETURN_ADS = 16
        private const val DISABLE_APP_RETURN = 17
        private const val SKIP_APP_RETURN = 18

    }
}
