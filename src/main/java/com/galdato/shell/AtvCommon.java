/*
 * Defines shared constants: string error keys and integer state codes, plus stateToString, which
 * maps a state code to its upper-case name and returns "UNKNOWN" for any value that has no
 * constant.
 */
package com.galdato.shell;

public class AtvCommon {
    /**
     * Error keys are plain string identifiers; each value is its constant name in lower case,
     * except the two INTERNAL keys, whose values end in "_error".
     */
    public static final String ERROR_ADB_COMMUNICATION_FAILED = "error_adb_communication_failed";
    public static final String ERROR_ADB_CONFIRMATION_FAILED = "error_adb_confirmation_failed";
    public static final String ERROR_ADB_ENABLE_FAILED = "error_adb_enable_failed";
    public static final String ERROR_ATV_HELPER_HTTP_REQUEST_REJECTED = "error_atv_helper_http_request_rejected";
    public static final String ERROR_ATV_HELPER_UPDATE_FAILED = "error_atv_helper_update_failed";
    public static final String ERROR_ATV_MANAGER_INTERNAL = "error_atv_manager_internal_error";
    public static final String ERROR_ATV_PORTS_BLOCKED = "error_atv_ports_blocked";
    public static final String ERROR_HDMI_5V_INACTIVE = "error_hdmi_5v_inactive";
    public static final String ERROR_INPUT_ACTIVITY_INTERNAL = "error_input_activity_internal_error";
    public static final String ERROR_INPUT_HELPER_UPDATE_FAILED = "error_input_helper_update_failed";
    public static final String ERROR_USB_NET_NOT_AVAILABLE = "error_usb_net_not_available";
    /**
     * State codes are not contiguous: 0 through 7 cover ready, booting, wizard, configuring and
     * starting, -1 and -2 mark unused and unset, and 99 and 100 are the error states.
     */
    public static final int STATE_BOOTING = 2;
    public static final int STATE_CONFIGURING = 6;
    public static final int STATE_ERROR = 99;
    public static final int STATE_ERROR_INTERACTIVE = 100;
    public static final int STATE_INITIAL_WIZARD = 3;
    public static final int STATE_INITIAL_WIZARD_COMPLETE = 5;
    public static final int STATE_INITIAL_WIZARD_INTERACTIVE = 4;
    public static final int STATE_READY = 0;
    public static final int STATE_READY_INTERACTIVE = 1;
    public static final int STATE_STARTING = 7;
    public static final int STATE_UNSET = -2;
    public static final int STATE_UNUSED = -1;

    /**
     * Splits the lookup over two switches: the outer one names UNUSED, UNSET, READY, ERROR and
     * ERROR_INTERACTIVE, and every other value falls to the inner one. For example, 4 reaches the
     * inner switch and returns "INITIAL_WIZARD_INTERACTIVE", while 8 or 101 match neither switch
     * and give "UNKNOWN".
     */
    public static String stateToString(int state) {
        switch (state) {
            case STATE_UNUSED:
                return "UNUSED";
            case STATE_UNSET:
                return "UNSET";
            case STATE_READY:
                return "READY";
            case STATE_ERROR:
                return "ERROR";
            case STATE_ERROR_INTERACTIVE:
                return "ERROR_INTERACTIVE";
            default:
                switch (state) {
                    case STATE_READY_INTERACTIVE:
                        return "READY_INTERACTIVE";
                    case STATE_BOOTING:
                        return "BOOTING";
                    case STATE_INITIAL_WIZARD:
                        return "INITIAL_WIZARD";
                    case STATE_INITIAL_WIZARD_INTERACTIVE:
                        return "INITIAL_WIZARD_INTERACTIVE";
                    case STATE_INITIAL_WIZARD_COMPLETE:
                        return "INITIAL_WIZARD_COMPLETE";
                    case STATE_CONFIGURING:
                        return "CONFIGURING";
                    case STATE_STARTING:
                        return "STARTING";
                    default:
                        return "UNKNOWN";
                }
        }
    }
}
