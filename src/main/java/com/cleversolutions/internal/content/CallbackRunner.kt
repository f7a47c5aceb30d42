/*
 * Delivers one ad callback on the main thread. post stores a code and payload, then hands the
 * runner to CASHandler.main only when a callback exists; run later dispatches to the matching
 * AdCallback method. Because code and payload are fields, each event needs its own runner, and the
 * callers here create a new one for every post.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.DebugLogger

/**
 * CALLBACK_CODE_FAILED_CLOSE and CALLBACK_CODE_COMPLETE_CLOSE are composites that dispatch expands
 * into two calls.
 */
internal const val CALLBACK_CODE_CLICKED = 0
internal const val CALLBACK_CODE_COMPLETE = 1
internal const val CALLBACK_CODE_CLOSED = 2
internal const val CALLBACK_CODE_SHOW_FAILED = 3
internal const val CALLBACK_CODE_FAILED_CLOSE = 4
internal const val CALLBACK_CODE_SHOWN = 5
internal const val CALLBACK_CODE_COMPLETE_CLOSE = 6

class CallbackRunner(private val callback: AdCallback?) : Runnable {

    private var code = -1
    private var payload: Any = Unit

    override fun run() {
        callback?.let { dispatch(it, code, payload) }
    }

    fun post(code: Int, payload: Any) {
        this.code = code
        this.payload = payload
        if (callback != null) {
            CASHandler.main(this)
        }
    }

    private fun dispatch(callback: AdCallback, code: Int, payload: Any) {
        // Each nested dispatch has its own try block, so if the first half of a composite throws,
        // it is logged and the onClosed half still runs; codes outside the list do nothing.
        try {
            when (code) {
                CALLBACK_CODE_SHOWN -> callback.onShown(payload as AdStatusHandler)
                CALLBACK_CODE_SHOW_FAILED -> callback.onShowFailed(payload as String)
                CALLBACK_CODE_CLICKED -> callback.onClicked()
                CALLBACK_CODE_COMPLETE -> callback.onComplete()
                CALLBACK_CODE_CLOSED -> callback.onClosed()
                CALLBACK_CODE_COMPLETE_CLOSE -> {
                    dispatch(callback, CALLBACK_CODE_COMPLETE, payload)
                    dispatch(callback, CALLBACK_CODE_CLOSED, payload)
                }

                CALLBACK_CODE_FAILED_CLOSE -> {
                    dispatch(callback, CALLBACK_CODE_SHOW_FAILED, payload)
                    dispatch(callback, CALLBACK_CODE_CLOSED, payload)
                }
            }
        } catch (ex: Throwable) {
            DebugLogger.e("Callback: $code", ex)
        }
    }
}
