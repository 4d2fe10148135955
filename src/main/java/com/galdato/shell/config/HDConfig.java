/*
 * Holds build switches as public static final constants that other code reads to turn features on
 * or off, pick hardware platforms, and set a few values such as an app ID and a local HTTP port.
 * Most entries are plain literals, but several derive from others, so changing HD_APK or the four
 * FW_APK platform flags changes those results too. Because these are constant expressions, Java
 * inlines them into each class that reads them, so every dependent class must be recompiled after
 * a change. Branches guarded by a false constant can also be dropped by the compiler.
 */
package com.galdato.shell.config;

public class HDConfig {
    public static final boolean FCONFIG_IS_FLASH = true;
    public static final boolean STORAGE_FS_TYPE_ENABLED = false;

    public static final boolean TMP_IS_FLASH = true;

    public static final boolean HD_APK_RESTRICTED_MODE_WITH_FILE_MANAGER = true;
    public static final boolean HD_APK_HDMI_PLUGGED_STATE_MONITOR_ENABLED = true;
    public static final boolean HD_APK_NETWORK_CONNECTIVITY_MONITOR_ENABLED = true;

    /**
     * Four constants below read HD_APK: flipping it flips both brightness switches and HD_LOW_RAM,
     * while the fourth stays false either way.
     */
    public static final boolean HD_APK = true;

    public static final boolean HOME_EVENT_HANDLING_ENABLED = false;

    public static final boolean HD_CUSTOM_LLDV_ENABLED = false;

    public static final boolean HD_ANDROID_PLATFORM_GENERIC = true;

    public static final boolean BG_SERVICE_REQUIRES_JNI = false;
    public static final boolean RESTART_ON_SLEEP = false;

    public static final boolean GALDATO_SERVICE_ENABLED = false;

    public static final boolean HD_HD_AUDIO_PASSTHROUGH_SUPPORT_ENABLED = true;

    public static final boolean HD_FIP_ANDROID_DISPLAY_SPDIF_ICON_SUPPORTED = false;
    public static final boolean HD_FIP_ANDROID_DISPLAY_ICONS_SUPPORTED = true;
    public static final boolean HD_FIP_ANDROID_DISPLAY_CLOCK_SS_SUPPORTED = true;

    /**
     * Typed as String, unlike its neighbours, so it cannot be used directly as a condition.
     */
    public static final String HD_FIP_ANDROID_DISPLAY_CLOCK_SS_ENABLED_BY_DEFAULT = "yes";

    /**
     * Both brightness switches follow HD_APK, which is currently true.
     */
    public static final boolean HD_FIP_ANDROID_DISPLAY_BRIGHTNESS_CONTROL_ENABLED = HD_APK;
    public static final boolean HD_FIP_ANDROID_STANDBY_DISPLAY_BRIGHTNESS_CONTROL_ENABLED = HD_APK;

    public static final boolean HEIC_IMAGES_SUPPORT_ENABLED = true;

    public static final boolean DREAM_MANAGER_ENABLED = false;

    public static final boolean BT_MANAGER_ENABLED = false;

    /**
     * HD_FW_APK is separate from HD_APK; none of the derived constants in this class reads it.
     */
    public static final boolean HD_FW_APK = false;
    public static final boolean FW_APK_NETWORK_MANAGER_ENABLED = false;

    public static final boolean HD_KTV_MANAGER_ENABLED = false;
    public static final boolean HD_KTV_MQTT_ENABLED = false;

    public static final boolean HD_LIBVLC_ENABLED = true;

    public static final boolean HD_DUAL_SYSTEM = false;
    public static final boolean HD_FLASH_CARD_ENABLED = true;

    /**
     * The inverse of HD_APK, so with HD_APK true this evaluates to false.
     */
    public static final boolean HD_LOW_RAM = HD_APK ? false : true;

    public static final boolean HD_KTV_DAYDREAM = false;

    public static final boolean HD_ES9038_DAC_ENABLED = false;

    public static final boolean      HD_DLNA_RENDERER_ENABLED = false;
    public static final boolean      HD_NUVOTON_ENABLED = false;

    public static final boolean HD_P_POWER_OFF_ENABLED = false;

    /**
     * Both branches of the conditional are false, so the result is false whatever HD_APK holds.
     */
    public static final boolean HD_KARTINA_TV_KTV_PRODUCT = HD_APK ? false : false;

    public static final boolean HD_USB2USB_ETHERNET_SUPPORTED = false;

    public static final int      HD_ANDROID_INTERNAL_USB_TYPE = -1;

    public static final boolean HD_ANDROID_HTTP_SERVER_ENABLED = false;
    public static final int      HD_HTTP_LOCAL_PORT = 11080;
    public static final boolean HD_FW_ONLINE_UPGRADE_CHECKER_ENABLED = false;

    public static final boolean      HD_FW_APK_PLATFORM_S928X_ANDROID11 = false;
    public static final boolean      HD_FW_APK_PLATFORM_S905X4_ANDROID11 = false;
    public static final boolean      HD_FW_APK_PLATFORM_S905W2_ANDROID11 = false;
    public static final boolean      HD_FW_APK_PLATFORM_S905Y4_ANDROID11 = false;

    /**
     * True if any of the four platform flags above is true. With all four false it is false, and
     * setting any one makes it true without editing this line.
     */
    public static final boolean      HD_AMLOGIC_ANDROID11 = HD_FW_APK_PLATFORM_S928X_ANDROID11
                                        || HD_FW_APK_PLATFORM_S905X4_ANDROID11
                                        || HD_FW_APK_PLATFORM_S905Y4_ANDROID11
                                        || HD_FW_APK_PLATFORM_S905W2_ANDROID11
                                        ;

    /**
     * Unlike the four FW_APK platform flags, these feed no derived constant in this class.
     */
    public static final boolean HD_ANDROID_PLATFORM_BIN_SEN5 = false;
    public static final boolean HD_ANDROID_PLATFORM_S905X3 = false;
    public static final boolean HD_ANDROID_PLATFORM_S905D = false;
    public static final boolean HD_ANDROID_PLATFORM_S905L2 = false;
    public static final boolean HD_ANDROID_PLATFORM_S905X = false;
    public static final boolean HD_ANDROID_PLATFORM_S905L = false;
    public static final boolean HD_ANDROID_PLATFORM_RTD1295 = false;
    public static final boolean HD_ANDROID_PLATFORM_RTD1395 = false;
    public static final boolean HD_ANDROID_PLATFORM_RTD1619 = false;

    public static final String HD_APK_APP_ID = "com.galdato.app";
    public static final boolean HD_APK_FACTORY_MODE = false;

    public static final boolean FW_APK_DEBUG_ENABLED = false;
    public static final boolean FW_APK_DEBUG_USE_ALT_PATHS = false;

    public static final boolean HTTP_SERVER_PRIVILEGED = false;

    public static final boolean FTP_SERVER_PRIVILEGED = false;

    public static final boolean TIMEZONE_SETUP_ENABLED = false;
    public static final boolean NETWORK_SETUP_ENABLED = false;

    /**
     * Like HD_ANDROID_INTERNAL_USB_TYPE, this is an int setting held at -1 rather than a boolean
     * switch.
     */
    public static final int HD_ANDROID_PLATFORM_DVB_API_VERSION = -1;

    public static final boolean TELNET_SERVER_PRIVILEGED = false;

    public static final boolean SMB_SERVER_PRIVILEGED = false;

    public static final boolean HD_ANDROID_TIF_ENABLED = false;

    public static final boolean HD_ANDROID_INTERNAL_PLAYER_HIFI_ENABLED = false;

    public static final boolean STB_API_ENABLED = false;


}
