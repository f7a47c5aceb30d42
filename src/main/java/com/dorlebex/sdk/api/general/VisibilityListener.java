package com.dorlebex.sdk.api.general;

/**
 * This interface defines the API that listeners must implement to be notified
 * about a view visibility change.
 */
public interface VisibilityListener {

    /**
     * Method called when visibility changed
     *
     * @param isVisible state of visibility
     */
    void onVisibilityChanged(boolean isVisible);
}
