/*
 * Checks that ResourceRequestHandler decodes an android.resource URI image at the target size
 * given in its Request, by comparing it with a full-size decode of the same drawable.
 */
package com.dorlebex.imagelib

import android.graphics.BitmapFactory
import android.net.Uri
import com.dorlebex.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In the handler's package: ResourceRequestHandler is package-private. */
@RunWith(RobolectricTestRunner::class)
class ResourceRequestHandlerTest {
    @Test
    fun aResourceImageIsDecodedDownSampled() {
        val context = StandIn.activity()
        val uri = Uri.parse("android.resource://${context.packageName}/${android.R.drawable.ic_menu_add}")
        val full = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_add)
        // The target is a quarter of the full width and height, so a 48x48 full decode would have
        // to come back as 12x12.
        val small = ResourceRequestHandler(context).load(Request(uri, 0, full.width / 4, full.height / 4, false, false, null), 0).bitmap
        assertEquals(full.width / 4 to full.height / 4, small.width to small.height)
    }
}
