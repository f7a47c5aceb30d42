/*
 * Gathers integration problems into one list and then logs each one as a warning followed by a
 * count, or a single info line when there are none. It calls Log directly, so these lines print
 * whether or not debug mode is on. The checks cover two manifest permissions, the hardware
 * acceleration flag of the activity's window, whether a global manager exists, and each bundled
 * adapter's verify error.
 */
package com.cleversolutions.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import android.view.WindowManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationGlobals

/**
 * Logs what the app's integration of the SDK lacks, as seen from the activity.
 */
internal class IntegrationValidator(private val activity: Activity) : Runnable {

    override fun run() {
        val issues = ArrayList<String>()
        // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest declares
        // none, hence the fallback to an empty list.
        val packageInfo = activity.packageManager.getPackageInfo(
            activity.packageName, PackageManager.GET_PERMISSIONS
        )
        val permissions = packageInfo.requestedPermissions?.toList() ?: emptyList()
        for (permission in arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)) {
            if (!permissions.contains(permission)) issues.add("Permission $permission is not declared")
        }
        if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED == 0) {
            issues.add("Hardware acceleration is off for ${activity.javaClass.name}, ad web views may not render")
        }
        if (CAS.manager == null) issues.add("No Mediation Manager is initialized")
        val adapters = MediationGlobals.adapters
        if (adapters.isEmpty()) issues.add("No mediation adapters are bundled")
        for ((net, adapter) in adapters) {
            // An adapter whose check throws is reported with the exception text and the loop goes
            // on; an empty string counts as no issue.
            val error = runCatching { adapter.getVerifyError() }.getOrElse { it.toString() }
            if (error.isNotEmpty()) issues.add("[$net] $error")
        }
        if (issues.isEmpty()) {
            Log.i("CAS", "Integration of CAS ${CAS.getSDKVersion()} is valid")
        } else {
            for (issue in issues) Log.w("CAS", "Integration: $issue")
            Log.w("CAS", "Integration of CAS ${CAS.getSDKVersion()} has ${issues.size} issues")
        }
    }
}
