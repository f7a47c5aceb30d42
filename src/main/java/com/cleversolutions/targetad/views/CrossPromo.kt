/*
 * An Activity that finishes as soon as it is created, displaying no content.
 */
package com.cleversolutions.targetad.views

import android.app.Activity
import android.os.Bundle

class CrossPromo: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
