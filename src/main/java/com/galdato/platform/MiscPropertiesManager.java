/*
 * Declares controls for power button behaviour, subtitle ASS mode and HDMI-CEC setup, each paired
 * with queries on whether the property is available.
 */
package com.galdato.platform;

public interface MiscPropertiesManager {

    // 0 - power off
    // 1 - sleep
    // 2 - standby
    int POWER_BUTTON_BEHAVIOUR_POWER_OFF = 0;
    int POWER_BUTTON_BEHAVIOUR_SLEEP = 1;
    int POWER_BUTTON_BEHAVIOUR_STANDBY = 2;

    // 0 - overscan
    // 1 - no overscan
    int SUBTITLE_ASS_MODE_OVERSCAN = 0;
    int SUBTITLE_ASS_MODE_NO_OVERSCAN = 1;
    /**
     * A third ASS mode value, beyond the two listed in the comment above.
     */
    int ANDROID_SUBTITLE_ASS_MODE_OFF = 2;

    boolean isSubtitleAssModeSettingAvailable();

    void setSubtitleAssMode(int mode);

    void setPowerButtonBehaviour(int behaviour);

    boolean isPowerButtonBehaviourPropertyAvailable();

    boolean wasPowerButtonBehaviourPropertyPersistent();

    void applyHdmiCecAutoconf(boolean standby, int nativeLabelMask, int osdLabel);
}
