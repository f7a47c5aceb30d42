package com.dorlebex.sdk.api.interfaces;

/**
 * The result of DorlebexSDK.initialize, as its DorlebexEvent reports it.
 */
public interface DorlebexInitListener {

    void onInitSuccess();

    /**
     * Called instead of onInitSuccess when initialization fails.
     */
    void onInitError(String error);
}
