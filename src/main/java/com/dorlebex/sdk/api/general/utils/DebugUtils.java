package com.dorlebex.sdk.api.general.utils;

/**
 * SDK debug switches. debugEnabled turns on web contents debugging and is DorlebexLog's default.
 */
public class DebugUtils {

    public static boolean debugEnabled = false;
    public static String buildType = "release";

    /**
     * Keeps buildType matching the flag; writing debugEnabled directly leaves buildType as it was.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        buildType = enabled ? "debug" : "release";
    }
}
