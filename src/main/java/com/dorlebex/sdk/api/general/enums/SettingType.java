package com.dorlebex.sdk.api.general.enums;

/**
 * Widget types; the value is the widget type string given to the page and to the events.
 */
public enum SettingType {
    /**
     * The string is what pages and events receive; changing it changes the value that is sent.
     */
    WIDGET_TYPE_BANNER("banner"),
    WIDGET_TYPE_INTERSTITIAL("interstitial"),
    WIDGET_TYPE_INTERSTITIAL_REWARDED("interstitial_rewarded");

    private final String value;

    SettingType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
