package com.dorlebex.sdk.api.general.enums;

/**
 * Kind of an ad item; AdClickHandler routes clicks by it. The server sends the constant name.
 */
public enum ItemType {
    /**
     * Names are matched against server strings, so renaming a constant changes which items match.
     */
    GOOGLE_PLAY_APPLICATION,
    PROMOTED_PLAY_APPLICATION,
    WEB_GAME_URL,
    WEBSITE_URL,
    EXTERNAL_BROWSER_URL,
    ROVIO_ITEM,
    HTML,
    /** A type this SDK doesn't know: a click opens nothing. */
    UNKNOWN
}
