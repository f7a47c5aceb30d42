package com.dorlebex.sdk.api.general;

import com.dorlebex.sdk.api.general.enums.SettingType;

/**
 * This is a sub-class of DorlebexEvent class.
 * The setting type is accepted but not stored.
 */
public class GeneralSetting extends DorlebexEvent {

    /**
     * The setting type parameter is ignored; only the sender id is passed to DorlebexEvent.
     */
    public GeneralSetting(int sender_id, SettingType theSettingType) {
        super(sender_id);
    }

}
