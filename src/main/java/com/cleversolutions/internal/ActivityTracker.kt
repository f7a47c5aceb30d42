package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * Tracks the app context, the current activity and the app's pause state, and holds the created
 * managers; the last registered one is the global CAS.manager.
 */
internal object ActivityTracker : Application.ActivityLifecycleCallbacks {

    val managers: MutableMap<String, WeakReference<MediationManagerImpl>> = HashMap()
    /**
     * Weak, so a manager the app drops can be collected; getManager returns null then.
     */
    private var lastManager = WeakReference<MediationManagerImpl>(null)
    private var appContext: Context? = null
    /**
     * Weak, so a destroyed activity is not kept alive by the tracker.
     */
    private var activityRef = WeakReference<Activity>(null)
    private var appPaused = false
    /**
     * Started but not stopped activities; 0 together with inBackground means the app left the
     * foreground.
     */
    private var startedCount = 0
    private var inBackground = false

    val activityOrNull: Activity? get() = activityRef.get()

    /** The activity and context the adapters and agents work with. */
    val contextService: ContextService = object : ContextService {
        // Throws when no activity is held: none resumed yet, or the last one was destroyed.
        override fun getActivity(): Activity =
            activityRef.get() ?: throw ActivityNotFoundException("No activity is resumed")
        override fun getActivityOrNull(): Activity? = activityRef.get()
        override fun getContext(): Context = this@ActivityTracker.getContext()
        override fun getApplication(): Application = getContext().applicationContext as Application
    }

    fun register(manager: MediationManagerImpl) {
        lastManager = WeakReference(manager)
    }

    fun getManager(): MediationManager? = lastManager.get()

    /**
     * Keeps the app context and the activity, and follows the activities of the app from now on.
     */
    fun attach(context: Context) {
        // An activity passed here is current before its resume callback, since tracking may start
        // after it resumed.
        if (context is Activity) activityRef = WeakReference(context)
        val app = context.applicationContext ?: context
        // Callbacks are registered once per application context, so attaching with another
        // activity adds no second registration.
        if (app != appContext) {
            (app as? Application)?.registerActivityLifecycleCallbacks(this)
            appContext = app
        }
    }

    /**
     * The activity is preferred; the app context serves once no activity is held.
     */
    fun getContextOrNull(): Context? = activityRef.get() ?: appContext

    fun getContext(): Context = getContextOrNull()
        ?: throw IllegalStateException("Initialize the Mediation Manager with an Activity or Application first")

    fun isAppPaused() = appPaused

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        appPaused = false
    }

    override fun onActivityPaused(activity: Activity) {
        // Any pause sets it; the next resume of any activity clears it.
        appPaused = true
    }

    override fun onActivityStarted(activity: Activity) {
        // The first activity started after the app went to the background is a return to the app
        if (startedCount++ == 0 && inBackground) {
            inBackground = false
            AppReturnManager.onAppReturned(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at 0, so stops of activities started before tracking began cannot make the count
        // negative.
        if (--startedCount <= 0) {
            startedCount = 0
            inBackground = true
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked activity is cleared; destroying another activity leaves the current one
        // in place.
        if (activityRef.get() == activity) activityRef = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
