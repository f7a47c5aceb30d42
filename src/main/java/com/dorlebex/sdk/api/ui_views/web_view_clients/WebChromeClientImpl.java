package com.dorlebex.sdk.api.ui_views.web_view_clients;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;

/**
 * Chrome client of the HTML ad views; page console output goes to the SDK log.
 */
public class WebChromeClientImpl extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        DorlebexLog.logDebugTagged("WebChromeClientImpl", consoleMessage.message());
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true;
    }
}
