/*
 * Shared helpers for the IronSource agents. They keep a process-wide weak reference to the banner
 * layout in use, map the agent's sizeId to an ISBannerSize, and turn IronSourceError codes into
 * onAdFailedToLoad calls. JvmName sets the Java class name IronSourceBannerHelper.
 */
@file:JvmName("IronSourceBannerHelper")

package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError

import java.lang.ref.WeakReference

/**
 * Top-level, so every agent shares it. Being weak, it does not keep a layout alive, and get()
 * returns null once the layout is collected.
 */
var layoutRef: WeakReference<IronSourceBannerLayout>? = null

/**
 * Any sizeId other than 1 or 2, such as 0 or a negative value, falls back to the standard banner.
 */
fun MediationBannerAgent.getBannerSize() = when (sizeId) {
    2 -> ISBannerSize.RECTANGLE
    1 -> ISBannerSize.LARGE
    else -> ISBannerSize.BANNER
}

// Maps IronSource error codes to load failures with a code and retry delay
fun MediationAgent.handleLoadError(error: IronSourceError?) {
    val errorCode = error?.errorCode
    // The null check on error repeats the one on errorCode so that the smart cast lets the
    // branches read error.errorMessage.
    val message = if (errorCode != null && error != null) {
        when (errorCode) {
            // Each known group reports and returns at once; the second argument is the failure
            // code and the third, when given, the delay. For example, 520 gives "No Internet" with
            // code 2 and delay 10, and 1057 gives code 1001 with delay 0.
            509, 1024, 1035, 606, 1058, 1158, 510 -> {
                onAdFailedToLoad("No Fill", 3)
                return
            }
            520 -> {
                onAdFailedToLoad("No Internet", 2, 10f)
                return
            }
            524, 526 -> {
                onAdFailedToLoad("Reached cap limit", 1004, 360f)
                return
            }
            604 -> {
                onAdFailedToLoad("Frequency capped", 0, 10f)
                return
            }
            1057 -> {
                onAdFailedToLoad("Expired ads", 1001, 0f)
                return
            }
            508, 600, 601, 602, 603, 607, 612, 1010 -> {
                onAdFailedToLoad("Not initialized", 0, 10f)
                return
            }
            527, 501, 502, 505, 506, 615, 616, 1020, 1021, 1029, 1031 -> {
                onAdFailedToLoad(error.errorMessage, 6, 360f)
                return
            }
            else -> "${error.errorMessage} Code: ${error.errorCode}"
        }
    } else {
        "Null"
    }
    // Only unknown codes and a null error get here, with code 0 and no explicit delay. An unknown
    // code 999 gives the message "<errorMessage> Code: 999".
    onAdFailedToLoad(message, 0)
}
