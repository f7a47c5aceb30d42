/*
 * Collects the options of CAS.ManagerBuilder in mutable fields, with each with-method returning
 * the builder for chaining. MediationManagerImpl then receives the builder itself and reads those
 * fields. Every initialize overload ends in build with a Context, which attaches ActivityTracker,
 * fills in a default manager ID and narrows the ad type flags by those stored earlier. A second
 * initialize on the same builder keeps the ID from the first and narrows the flags again.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.mediation.MediationManagerImpl

internal class ManagerBuilderImpl(private val activity: Activity?) : CAS.ManagerBuilder {
    /**
     * The starting flag mask; withEnabledAdTypes or withAdTypes replaces it entirely.
     */
    var enabledFlags = 7
    var managerId = ""
    var initListener: InitializationListener? = null
    var context: Context? = null
    var testMode = false
    var platformName: String? = null
    var platformVersion: String? = null
    var sessionTag = ""
    val customData = HashMap<String, String>()

    override fun withUserID(userID: String) = apply { sessionTag = userID }

    override fun withManagerId(managerId: String) = apply { this.managerId = managerId }

    override fun withCasId(casId: String) = withManagerId(casId)

    @Deprecated("Use a new, more intuitive function to select Ad Types.")
    override fun withEnabledAdTypes(adTypes: Int) = apply { enabledFlags = adTypes }

    override fun withAdTypes(vararg adTypes: AdType) = apply {
        // ORs each type's flag into 0, so a call with no types gives 0 and a repeated type adds
        // nothing.
        enabledFlags = adTypes.fold(0) { flags, type -> flags or type.toFlag() }
    }

    @Deprecated("Use a new, more intuitive listener to get initialization status with more information.")
    override fun withInitListener(listener: OnInitializationListener) = apply {
        // Wraps the older listener: it is called with success when the config has no error, and
        // with that error otherwise.
        initListener = InitializationListener { config ->
            listener.onInitialization(config.error == null, config.error)
        }
    }

    override fun withCompletionListener(listener: InitializationListener) = apply { initListener = listener }

    override fun withTestAdMode(test: Boolean) = apply { testMode = test }

    override fun withFramework(name: String, version: String) = apply {
        platformName = name
        platformVersion = version
    }

    override fun withMediationExtras(key: String, value: String) = apply { customData[key] = value }

    @Deprecated("Use initialize with Application or Activity instead.")
    override fun initialize(): MediationManager = build(activity ?: ActivityTracker.getContext())

    override fun initialize(activity: Activity): MediationManager = build(activity)

    override fun initialize(application: Application): MediationManager = build(application)

    override fun initialize(contextService: ContextService): MediationManager =
        build(contextService.getContext())

    /**
     * The ad types disabled at runtime stay disabled on the next start; a manager without an ID
     * takes the app's package name.
     */
    private fun build(context: Context): MediationManager {
        this.context = context
        // Attached first, so ActivityTracker holds a context before the manager is constructed
        // below.
        ActivityTracker.attach(context)
        if (managerId.isEmpty()) managerId = context.packageName
        // Example: with 7 requested and 2 stored, the manager gets 7 and 2, which is 2, so the
        // builder never widens a stored mask.
        enabledFlags = FlagResolver.resolve(FlagResolver.preferences(context), enabledFlags)
        return MediationManagerImpl(this)
    }
}
