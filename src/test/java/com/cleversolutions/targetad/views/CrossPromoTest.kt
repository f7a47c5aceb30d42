/*
 * Checks that the CrossPromo activity is declared in the manifest and that creating it leaves it
 * already finishing.
 */
package com.cleversolutions.targetad.views

import android.content.ComponentName
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrossPromoTest {
    @Test
    fun declaredInManifestAndFinishesAtOnce() {
        val context = RuntimeEnvironment.getApplication()
        // getActivityInfo throws if the component is missing from the manifest, so this call alone
        // is the declaration check.
        context.packageManager.getActivityInfo(ComponentName(context, CrossPromo::class.java), 0)
        val activity = Robolectric.buildActivity(CrossPromo::class.java).create().get()
        assertTrue(activity.isFinishing)
    }
}
