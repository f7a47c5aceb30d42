package com.cleversolutions.ads

import android.location.Location

/**
 * User targeting sent with bid requests.
 */
class TargetingOptions {
    /**
     * Null when no location is known.
     */
    var location: Location? = null
    /** Age in years, 0 when unknown. */
    var age = 0
    /** 0 unknown, 1 male, 2 female. */
    var gender = 0
}
