package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.internal.mediation.MediationGlobals

/**
 * Logcat wrapper of the SDK: debug and verbose lines are printed only in debug mode, warnings and
 * errors always.
 */
internal object DebugLogger {
    private const val TAG = "CAS"

    fun d(message: String) {
        if (MediationGlobals.debugMode) Log.d(TAG, message)
    }

    /**
     * The lambda runs only in debug mode, so a costly message is not built otherwise.
     */
    fun d(message: () -> String) {
        if (MediationGlobals.debugMode) Log.d(TAG, message())
    }

    fun v(message: String) {
        if (MediationGlobals.debugMode) Log.v(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    /**
     * Warnings always print, so this lambda always runs.
     */
    fun w(message: () -> String) {
        Log.w(TAG, message())
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, error: Throwable) {
        Log.e(TAG, message, error)
    }

    fun e(error: Throwable, message: () -> String) {
        Log.e(TAG, message(), error)
    }
}
