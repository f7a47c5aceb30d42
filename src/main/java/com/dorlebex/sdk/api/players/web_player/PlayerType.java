/*
 * Player kinds; WebPlayer logs it, and HTML_PLAYBACK prefers the content URL.
 */
package com.dorlebex.sdk.api.players.web_player;

public enum PlayerType {
    HTML_PLAYBACK,
    ROVIO,
    WEB_BROWSER,
    EXTERNAL_LINK,
    ONLINE_GAME
}
