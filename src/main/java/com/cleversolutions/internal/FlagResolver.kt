package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdSize

/**
 * Persists the enabled ad type flags and the banner size of the app.
 */
internal object FlagResolver {
    private const val KEY_FLAGS = "enabled_flags"
    private const val KEY_BANNER_SIZE = "banner_size"

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("com.cleversolutions.ads.flags", Context.MODE_PRIVATE)

    /**
     * Returns the stored flags limited to adTypeFlags; adTypeFlags itself while nothing is stored.
     */
    fun resolve(prefs: SharedPreferences, adTypeFlags: Int): Int =
        prefs.getInt(KEY_FLAGS, adTypeFlags) and adTypeFlags

    fun store(prefs: SharedPreferences, context: Context, enabledFlags: Int) {
        // Stored as given; resolve masks it on each read.
        prefs.edit().putInt(KEY_FLAGS, enabledFlags).apply()
    }

    fun store(prefs: SharedPreferences, context: Context, size: AdSize) {
        // Saved as width x height, e.g. "320x50".
        prefs.edit().putString(KEY_BANNER_SIZE, "${size.width}x${size.height}").apply()
    }
}
