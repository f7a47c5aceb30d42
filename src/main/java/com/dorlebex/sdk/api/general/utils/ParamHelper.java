package com.dorlebex.sdk.api.general.utils;

import android.content.Context;

import java.util.HashMap;

/**
 * Local parameters a page stores, kept per widget type and page URL. SESSION values live until the
 * process ends; PERSISTENT ones are kept on the device.
 */
public class ParamHelper {

    private static final String PREFS = "dorlebex_local_params";
    private static final HashMap<String, String> sessionValues = new HashMap<>();

    public static void storeParameter(Context context, String widgetType, String pageUrl, String key, String value, AdFormat format) {
        // Keys look like "banner|pageUrl|score", one per widget type, page and key.
        String name = widgetType + "|" + pageUrl + "|" + key;
        if (format == AdFormat.PERSISTENT) {
            // putString with a null value removes the stored key.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(name, value).apply();
        } else {
            synchronized (sessionValues) {
                sessionValues.put(name, value);
            }
        }
    }

    /** The session value wins over a stored one; null when neither exists. */
    public static String getParameter(Context context, String widgetType, String pageUrl, String key) {
        String name = widgetType + "|" + pageUrl + "|" + key;
        synchronized (sessionValues) {
            // Uses containsKey, so a session entry set to null still hides a stored value.
            if (sessionValues.containsKey(name)) return sessionValues.get(name);
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(name, null);
    }
}
