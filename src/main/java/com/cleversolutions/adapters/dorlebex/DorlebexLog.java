/*
 * Writes SDK diagnostics to Android's log under one fixed tag, and only while loggingEnabled is
 * true. Plain messages go out at debug, info, warning or error level as "[tag]message", with the
 * untagged variants passing an empty tag. Request and response helpers print multi-line blocks
 * framed by "|\n|" separator lines.
 */
package com.cleversolutions.adapters.dorlebex;

import android.content.ContentValues;
import android.util.Log;

import java.util.Set;

public class DorlebexLog {

    /**
     * Copied once from DebugUtils.debugEnabled when the class initializes; as a public non-final
     * field it can be reassigned later, and every method reads it on each call.
     */
    public static boolean loggingEnabled = com.dorlebex.sdk.api.general.utils.DebugUtils.debugEnabled;

    public DorlebexLog() {
    }

    public static void logDebug(String msg) {
        logDebugTagged("", msg);
    }

    /**
     * The result is "[" + tag + "]" + msg, so logDebug("x") passes an empty tag and logs "[]x".
     */
    public static void logDebugTagged(String tag, String msg) {
        if (loggingEnabled) {
            Log.d("[DORLEBEX SDK]", "[" + tag + "]" + msg);
        }

    }

    public static void logError(String msg) {
        logErrorTagged("", msg);
    }

    public static void logErrorTagged(String tag, String msg) {
        if (loggingEnabled) {
            Log.e("[DORLEBEX SDK]", "[" + tag + "]" + msg);
        }

    }

    /**
     * Prints the URL, then each parameter as "-- key = value" followed by a blank line; null
     * params suppress the whole block, URL included, while an empty map prints only header and
     * separators.
     */
    public static void logGetRequest(String getUrl, ContentValues params, String adNetworkName) {
        if (loggingEnabled && params != null) {
            Log.d("[DORLEBEX SDK]", "|\n|");
            Log.d("[DORLEBEX SDK]", "| \n <<<<< |DORLEBEX SDK| **[REQUEST]** API : [GET] , RequestType :  [" + adNetworkName + "] >>>>>\n");
            Log.d("[DORLEBEX SDK]", "[WEBSITE_URL] :" + getUrl + "\n");
            Log.d("[DORLEBEX SDK]", "[PARAMETERS] : \n");
            Set<String> keys = params.keySet();
            if (keys.size() > 0) {
                for (String key : keys) {
                    // A null value still prints, because string concatenation turns it into the
                    // text "null".
                    String value = params.getAsString(key);
                    Log.d("[DORLEBEX SDK]", "-- " + key + " = " + value);
                    Log.d("[DORLEBEX SDK]", "\n");
                }
            }
            Log.d("[DORLEBEX SDK]", "|\n|");
        }
    }

    public static void logGetResponse(String requestResponse, String clientUrl, String adNetworkName) {
        if (loggingEnabled) {
            Log.d("[DORLEBEX SDK]", "|\n|");
            Log.d("[DORLEBEX SDK]", "<<<<< |DORLEBEX SDK| **[RESPONSE]** API : [" + clientUrl + "] , RequestType :  [" + adNetworkName + "] >>>>>\n");
            Log.d("[DORLEBEX SDK]", "[RESPONSE STRING] : \n");
            // A null response still prints the header and separators; only the body line is
            // skipped.
            if (requestResponse != null) {
                Log.d("[DORLEBEX SDK]", requestResponse);
            }
            Log.d("[DORLEBEX SDK]", "|\n|");
        }
    }

    public static void logInfo(String msg) {
        logInfoTagged("", msg);
    }

    public static void logInfoTagged(String tag, String msg) {
        if (loggingEnabled) {
            Log.i("[DORLEBEX SDK]", "[" + tag + "]" + msg);
        }

    }

    /**
     * Same layout as logGetRequest, except the blank line comes before each parameter rather than
     * after it.
     */
    public static void logPostRequest(String postUrl, ContentValues params, String adNetworkName) {
        if (loggingEnabled && params != null) {
            Log.d("[DORLEBEX SDK]", "|\n|");
            Log.d("[DORLEBEX SDK]", "\n<<<<< |DORLEBEX SDK| **[REQUEST]** API : [POST] , RequestType :  [" + adNetworkName + "] >>>>>\n\n");
            Log.d("[DORLEBEX SDK]", "[WEBSITE_URL] :" + postUrl + "\n");
            Log.d("[DORLEBEX SDK]", "[PARAMETERS] : \n");
            Set<String> keys = params.keySet();
            if (keys.size() > 0) {
                for (String key : keys) {
                    Log.d("[DORLEBEX SDK]", "\n");
                    String value = params.getAsString(key);
                    Log.d("[DORLEBEX SDK]", "-- " + key + " = " + value);
                }
            }
            Log.d("[DORLEBEX SDK]", "|\n|");
        }
    }

    public static void logWarning(String msg) {
        logWarningTagged("", msg);
    }

    public static void logWarningTagged(String tag, String msg) {
        if (loggingEnabled) {
            Log.w("[DORLEBEX SDK]", "[" + tag + "]" + msg);
        }

    }
}
