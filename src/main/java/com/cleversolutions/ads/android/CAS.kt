package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.IntegrationValidator
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.ActivityTracker

/**
 * Entry point of the mediation SDK.
 */
object CAS {

    /**
     * Gets the global read-write settings of current mediation platform.
     */
    @JvmStatic
    val settings: AdsSettings
            = AdsSettingsImpl()

    /**
     * Gets the global Targeting Options.
     */
    @JvmStatic
    val targetingOptions: TargetingOptions
            = TargetingOptions()

    /**
     * Gets the current global Mediation Manager.
     * Can be `null` if there is no manager.
     */
    @JvmStatic
    val manager: MediationManager?
        get() = ActivityTracker.getManager()

    /**
     * Get current version of SDK in string format.
     * For example for version 2.5.8 returns "2.5.8"
     */
    @JvmStatic
    fun getSDKVersion(): String {
        // Returned verbatim, including any pre-release suffix after the numeric part.
        return "2.9.2-rc1"
    }

    /**
     * Builder for create new instance of [MediationManager].
     */
    interface ManagerBuilder {
        /**
         * Sets the user ID for initialization.
         *
         * @return current builder
         */
        fun withUserID(userID: String) : ManagerBuilder

        /**
         * Use mediation ID for initialization.
         *
         * @return current builder
         */
        fun withManagerId(managerId: String) : ManagerBuilder

        /**
         * Use CAS ID instead Manager ID for initialization.
         *
         * @return current builder
         */
        fun withCasId(casId: String) : ManagerBuilder

        @Deprecated("Use a new, more intuitive function to select Ad Types.",
            ReplaceWith("this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)",
                "com.cleversolutions.ads.AdType"))
        /**
         * Takes ad types as combined Int flags; withAdTypes takes the same choice as AdType
         * values.
         */
        fun withEnabledAdTypes(adTypes: Int) : ManagerBuilder

        /**
         * Enabled only marked Ad Types.
         *
         * @return current builder
         */
        fun withAdTypes(vararg adTypes: AdType) : ManagerBuilder

        /**
         * Using the init listener, you can detect when the manager is initialized.
         *
         * @return current builder
         */
        @Deprecated("Use a new, more intuitive listener to get initialization status with more information.",
            ReplaceWith("this.withCompletionListener(InitializationListener{ config -> listener.onInitialization(" +
                    "config.error == null, config.error) })"))
        /**
         * The replacement maps success to config.error == null and passes that error through.
         */
        fun withInitListener(listener: OnInitializationListener) : ManagerBuilder

        /**
         * Using the init listener, you can detect when the manager is initialized.
         *
         * @return current builder
         */
        fun withCompletionListener(listener: InitializationListener) : ManagerBuilder

        /**
         * Builder option that allows you to start loading ads in test mode.
         *
         * @return current builder
         */
        fun withTestAdMode(test: Boolean) : ManagerBuilder

        /**
         * Function to set framework name and framework version.
         *
         * @return current builder
         */
        fun withFramework(name: String, version: String) : ManagerBuilder

        /**
         * Builder option that allows you to pass additional properties
         * to the Mediation platform.
         *
         * @return current builder
         */
        fun withMediationExtras(key: String, value: String) : ManagerBuilder

        /**
         * Used to acquire your Mediation Manager instance.
         *
         * @return not-null new instance of Mediation Manager.
         * @see withManagerId
         */
        @Deprecated("Use initialize with Application or Activity instead.",
            ReplaceWith("this.initialize(activity)"))
        /**
         * Only a builder from the deprecated buildManager(activity) carries an activity; one from
         * buildManager() has none bound.
         */
        fun initialize() : MediationManager

        /**
         * Used to acquire your Mediation Manager instance.
         *
         * @return not-null new instance of Mediation Manager.
         * @see initialize
         */
        fun initialize(activity: Activity) : MediationManager

        /**
         * Used to acquire your Mediation Manager instance.
         *
         * @return not-null new instance of Mediation Manager.
         * @see initialize
         */
        fun initialize(application: Application) : MediationManager

        fun initialize(contextService: ContextService) : MediationManager
    }

    /**
     * Create new instance of [ManagerBuilder] class.
     *
     * @return not-null new instance of Builder class.
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder {
        // No activity is bound here, so the context must come from one of the initialize
        // overloads.
        return ManagerBuilderImpl(null);
    }

    /**
     * Create new instance of [ManagerBuilder] class.
     *
     * @return not-null new instance of Builder class.
     */
    @Deprecated("Use buildManager() without Activity instead. And initialize method with Activity or Application.",
        ReplaceWith("CAS.buildManager()"))
    @JvmStatic
    fun buildManager(activity: Activity): ManagerBuilder {
        // Binds the activity at creation, which is what the no-argument initialize() depends on.
        return ManagerBuilderImpl(activity);
    }

    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // Posted to CASHandler rather than run inline, so this returns before validation runs.
        CASHandler.post(IntegrationValidator(activity))
    }

    /**
     * Prepare Mediation Manager for receiving Ad Content.
     *
     * @param activity The activity used for initialization.
     *
     * @param managerID The unique id of your CAS Mediation Manager.
     * Otherwise pass `null`.
     *
     * @param enabledAdTypes The Ad Types flags.
     * By default, this value is [AdType.Banner], [AdType.Interstitial] and [AdType.Rewarded].
     *
     * @param demoAdMode You can request test 'fake' ads.
     * By default, value `false`, set `true` to enable test mode.
     *
     * @see OnInitializationListener
     * @see InitializationListener
     * @see ManagerBuilder
     */
    @JvmStatic
    @JvmOverloads
    @Deprecated("We recommend using the builder for initialization new manager.",
        ReplaceWith("this.buildManager().withEnabledAdTypes(enabledAdTypes).withTestAdMode(demoAdMode)" +
                ".withManagerId(managerID).withInitListener(onInitializationListener).initialize(activity)"))
    /**
     * The default 7 is the flag set the doc above calls Banner, Interstitial and Rewarded.
     */
    fun initialize(activity: Activity, managerID: String?,
                   enabledAdTypes: Int = 7,
                   demoAdMode: Boolean = false,
                   onInitializationListener: OnInitializationListener? = null
    ): MediationManager {
        // Each call starts a fresh builder, so every call returns a new manager instance.
        val builder = buildManager().withEnabledAdTypes(enabledAdTypes).withTestAdMode(demoAdMode)
        // With a null managerID, withManagerId is never called and the builder keeps its own
        // default.
        if (managerID != null) builder.withManagerId(managerID)
        if (onInitializationListener != null) builder.withInitListener(onInitializationListener)
        // Goes through the Activity overload, not the deprecated no-argument initialize().
        return builder.initialize(activity)
    }
}
