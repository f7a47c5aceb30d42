package com.cleversolutions.ads

import com.cleversolutions.internal.ConfigProvider

/**
 * Error of a banner load, with the same codes and messages as load and show failures.
 */
class AdError(val code: Int) {
    /**
     * Looked up on each read, so the text follows the provider's current table.
     */
    val message: String
        get() = ConfigProvider.getErrorMessage(code)

    override fun toString() = message
}
