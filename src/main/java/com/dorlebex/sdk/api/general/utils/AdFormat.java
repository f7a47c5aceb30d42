package com.dorlebex.sdk.api.general.utils;

/**
 * How long a local parameter stored by the page is kept: for the process only, or on the device.
 */
public enum AdFormat {
    /**
     * ParamHelper keeps SESSION values in memory and PERSISTENT ones in shared preferences.
     */
    SESSION,
    PERSISTENT
}
