package com.cleversolutions.internal

internal object AdRuntime {
    /**
     * The app resumes when a fullscreen ad closes; that return is not one to show a return ad for.
     */
    fun onFullscreenClosed() {
        // The flag holds until the next return consumes it.
        AppReturnManager.skipNextAppReturnAds()
    }
}
