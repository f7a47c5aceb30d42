/*
 * Single-method listener, usable as a Kotlin lambda, receiving the initialization result.
 */
package com.cleversolutions.ads

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}
