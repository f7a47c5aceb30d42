package com.dorlebex.sdk.api.players.web_player;

/**
 * Notified when an HtmlFiveWebView becomes visible or hidden.
 */
public interface WebPlayerListener {

    /**
     * Called on each change, with the new visibility.
     */
    void onVisibilityChanged(boolean isVisible);
}
