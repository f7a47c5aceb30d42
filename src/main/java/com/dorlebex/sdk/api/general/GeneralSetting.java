package com.dorlebex.sdk.api.general;

import com.dorlebex.sdk.api.general.enums.SettingType;

/**
 * This is a sub-class of DorlebexEvent class.
 * The setting type tells subscribers which widget the event is about.
 */
public class GeneralSetting extends DorlebexEvent {

    private final SettingType settingType;

    public GeneralSetting(int code, SettingType settingType) {
        super(code);
        this.settingType = settingType;
    }

    public SettingType getSettingType() {
        return settingType;
    }
}
