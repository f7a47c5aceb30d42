package com.dorlebex.sdk.api.general

import android.graphics.BitmapFactory
import android.net.Uri
import com.dorlebex.StandIn
import com.dorlebex.imagelib.ImageLoader
import com.dorlebex.imagelib.Request
import com.dorlebex.sdk.api.general.enums.ItemType
import com.dorlebex.sdk.api.structure.AdResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentLoaderTest {
    @Test
    fun contentLoadsIntoItemsAndCountsTheSponsoredOnes() {
        val activity = StandIn.activity()
        StandIn.initSdk(activity)
        var response: AdResponse? = null
        ContentLoader(object : ContentLoader.LoadListener {
            override fun onNoContent() {}
            override fun onContentLoaded(adResponse: AdResponse) { response = adResponse }
            override fun onError() {}
        }).loadContent(activity, "feed", "home", "games")
        StandIn.waitUntil { response != null }
        val items = response!!.items
        assertEquals(listOf("Puzzle Farm", "Color Match", "Alphabet Train"), items.map { it.name })
        assertEquals(listOf(ItemType.PROMOTED_PLAY_APPLICATION, ItemType.WEB_GAME_URL, ItemType.HTML), items.map { it.itemType })
        assertTrue(items[0].rawData.getJSONObject(11).getBoolean("cpi_play"))
        StandIn.serverGot("\"action\":\"Impression Served\",\"value\":2")
    }

    @Test
    fun aResourceImageIsDecodedDownSampled() {
        val context = StandIn.activity()
        val uri = Uri.parse("android.resource://${context.packageName}/${android.R.drawable.ic_menu_add}")
        val full = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_add)
        val small = ImageLoader(context).load(Request(uri, 0, full.width / 4, full.height / 4, false, false, null))
        assertEquals(full.width / 4 to full.height / 4, small.width to small.height)
    }
}
