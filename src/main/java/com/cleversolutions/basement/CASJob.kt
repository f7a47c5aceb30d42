package com.cleversolutions.basement

import android.os.Handler

/**
 * A posted job that can be cancelled. handler is the Handler the job waits on, set when posted.
 */
interface CASJob : Runnable {
    /**
     * CASHandler's own jobs reset it to null after run or cancel.
     */
    var handler: Handler?
    val isActive: Boolean
    fun cancel()
}
