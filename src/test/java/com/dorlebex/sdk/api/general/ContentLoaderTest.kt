package com.dorlebex.sdk.api.general

import com.dorlebex.StandIn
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
        // waitUntil also runs main-looper work while it polls for a result that arrives later.
        StandIn.waitUntil { response != null }
        val items = response!!.items
        assertEquals(listOf("Puzzle Farm", "Color Match", "Alphabet Train"), items.map { it.name })
        assertEquals(listOf(ItemType.PROMOTED_PLAY_APPLICATION, ItemType.WEB_GAME_URL, ItemType.HTML), items.map { it.itemType })
        // Index 11 of the first item's raw row holds the object that carries cpi_play.
        assertTrue(items[0].rawData.getJSONObject(11).getBoolean("cpi_play"))
        // The value is 2 while three items loaded, so not every item is counted.
        StandIn.serverGot("\"action\":\"Impression Served\",\"value\":2")
    }
}
