package com.dorlebex.sdk.api

import com.dorlebex.StandIn
import com.dorlebex.sdk.api.general.DorlebexEvent
import com.dorlebex.sdk.api.general.database.DatabaseManager
import com.dorlebex.sdk.api.server_connect.ServerConnector
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DorlebexSDKTest {
    class EventCodes {
        val codes = mutableListOf<Int>()
        @Subscribe fun onEvent(event: DorlebexEvent) { codes += event.code }
    }

    private fun initCodes(publisher: String, token: String): List<Int> {
        val recorder = EventCodes()
        EventBus.getDefault().register(recorder)
        DorlebexSDK.initialize(StandIn.activity(), publisher, token)
        // Returns once at least one code has arrived, so asserting listOf(x) also checks that no
        // second code came before unregistering.
        StandIn.waitUntil { recorder.codes.isNotEmpty() }
        EventBus.getDefault().unregister(recorder)
        return recorder.codes
    }

    @Test
    fun initWithTheServerStoresItsSettingsAndPostsEvent1() {
        // Touching the server starts it and points the connector's URL property at it.
        StandIn.server
        assertEquals(listOf(1), initCodes(StandIn.PUBLISHER, StandIn.TOKEN))
        assertTrue(DorlebexSDK.isInitialised())
        assertEquals(StandIn.TOKEN, DorlebexSDK.getAuthToken())
        assertEquals("com.RensaRix.KidsLearnProfessios3", DorlebexSDK.getAppId())
        val banner = DatabaseManager.getInstance().getProperties("DorlebexBannerPresenter")
        assertEquals(StandIn.server.url + "/banner.html", banner.getString("html_url"))
    }

    @Test
    fun wrongTokenOrNoServerPostTheFailureEvents() {
        StandIn.server
        assertEquals(listOf(3), initCodes(StandIn.PUBLISHER, "wrong-token"))
        assertEquals(listOf(3), initCodes("", StandIn.TOKEN))
        // Port 1 on the loopback address, where no server is expected to accept the connection.
        System.setProperty(ServerConnector.SERVER_URL_PROPERTY, "https://127.0.0.1:1")
        try {
            assertEquals(listOf(2), initCodes(StandIn.PUBLISHER, StandIn.TOKEN))
        } finally {
            System.setProperty(ServerConnector.SERVER_URL_PROPERTY, StandIn.server.url)
        }
    }
}
