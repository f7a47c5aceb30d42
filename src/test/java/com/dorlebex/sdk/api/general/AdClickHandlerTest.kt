/*
 * Calls AdClickHandler.handleItemClick for items of several types and checks what starts: the
 * store for app items, the web player dialog for web games, and nothing for an unknown type. It
 * also checks the row written to the clicks table. With the parental lock on, it checks that the
 * store opens only after the gate is answered rightly.
 */
package com.dorlebex.sdk.api.general

import android.content.Context
import com.dorlebex.StandIn
import com.dorlebex.StandIn.answerGate
import com.dorlebex.StandIn.idle
import com.dorlebex.sdk.api.dialogs.DialogUtils
import com.dorlebex.sdk.api.general.database.AdDatabase
import com.dorlebex.sdk.api.general.enums.ItemType
import com.dorlebex.sdk.api.players.web_player.WebPlayer
import com.dorlebex.sdk.api.structure.AdItem
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdClickHandlerTest {
    /**
     * Built per test instance, so each test reads the started intents of its own activity.
     */
    private val activity = StandIn.activity()

    private fun item(type: ItemType, url: String) = AdItem().apply {
        setItemType(type)
        setUrl(url)
        setName("Puzzle Farm")
        setPackageName("com.example.puzzlefarm")
    }

    private fun click(item: AdItem) {
        // Set to 0 before every click, so a click made earlier in the same test leaves no
        // timestamp behind.
        AdClickHandler.lastClickTime = 0
        AdClickHandler.handleItemClick(activity, item, "banner", "banner-kids-1", 2, false, null)
        idle()
    }

    @Before
    fun unlock() {
        // commit() rather than apply() writes the cleared preferences before the test body runs.
        activity.getSharedPreferences("dorlebex_sdk", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun aPromotedAppOpensTheStoreAndStoresTheClickRecord() {
        click(item(ItemType.PROMOTED_PLAY_APPLICATION, "https://play.google.com/store/apps/details?id=com.example.puzzlefarm&hl=en"))
        assertEquals("market://details?id=com.example.puzzlefarm&hl=en", shadowOf(activity).nextStartedActivity.dataString)
        AdDatabase.getInstance(activity).readableDatabase.rawQuery(
            "SELECT package_name, item_type, name, position, widget_type, style_id FROM clicks", null).use {
            // moveToLast picks the newest row, so rows left by earlier clicks do not matter.
            assertTrue(it.moveToLast())
            assertEquals(listOf("com.example.puzzlefarm", "PROMOTED_PLAY_APPLICATION", "Puzzle Farm", "2", "banner", "banner-kids-1"),
                (0 until 6).map { i -> it.getString(i) })
        }
    }

    @Test
    fun withTheParentalLockOnAClickWaitsForTheRightAnswer() {
        StandIn.initSdk(activity)
        // A right answer here turns the lock on, so the next click asks the question first.
        DialogUtils.showParentalLockDialog(activity, false, 0.5f, 0.5f, null)
        answerGate(ShadowDialog.getLatestDialog(), right = true)
        assertTrue(DialogUtils.isParentalLockActive(activity))
        val storeApp = item(ItemType.GOOGLE_PLAY_APPLICATION, "")
        click(storeApp)
        // A wrong answer opens nothing and reports Incorrect Password to the server.
        answerGate(ShadowDialog.getLatestDialog(), right = false)
        assertNull(shadowOf(activity).nextStartedActivity)
        StandIn.serverGot("Incorrect Password")
        click(storeApp)
        // With an empty URL, the market link is built from the package name alone.
        answerGate(ShadowDialog.getLatestDialog(), right = true)
        assertEquals("market://details?id=com.example.puzzlefarm", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun anItemOfAnUnknownTypeOpensNothing() {
        // The item is read from a raw row, with the map giving each field's index: type at 0 and
        // url at 1.
        click(AdItem(JSONArray("""["SPACESHIP", "https://example.com/x"]"""), hashMapOf("type" to 0, "url" to 1)))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aWebGameOpensInTheWebPlayer() {
        click(item(ItemType.WEB_GAME_URL, "https://games.example.com/color-match"))
        val player = ShadowDialog.getLatestDialog() as WebPlayer
        assertTrue(player.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
