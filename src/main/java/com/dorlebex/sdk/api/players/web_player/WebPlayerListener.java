package com.dorlebex.sdk.api.players.web_player;

/**
 * Notified when the player's web view becomes visible or hidden.
 */
public interface WebPlayerListener {

    void onVisibilityChanged(boolean isVisible);
}
