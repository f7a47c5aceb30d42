package com.dorlebex.sdk.api.general.database;

import org.json.JSONObject;

/**
 * Holds the settings the server sent at SDK init: one properties object per component name
 * (for example "DorlebexBannerPresenter").
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private JSONObject settings;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Replaces the whole settings object with the server's JSON as given.
     */
    public synchronized void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    /** Null before init or when the server sent nothing for the component. */
    public synchronized JSONObject getProperties(String component) {
        // optJSONObject also gives null when the component's value is not an object.
        return settings != null ? settings.optJSONObject(component) : null;
    }
}
