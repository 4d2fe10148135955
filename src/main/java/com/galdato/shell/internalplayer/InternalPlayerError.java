/*
 * Holds a numeric player error code, starting at no error, and maps the two defined codes to their
 * constant names.
 */
package com.galdato.shell.internalplayer;

public class InternalPlayerError
{
    public static final int ERROR_CODE_NO_ERROR = 0;
    public static final int ERROR_CODE_UNKNOWN_ERROR = 1;

    public int errorCode;

    public InternalPlayerError() {
        errorCode = ERROR_CODE_NO_ERROR;
    }

    /**
     * Any other code yields the placeholder string rather than null.
     */
    public static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case ERROR_CODE_NO_ERROR:
                return "ERROR_CODE_NO_ERROR";
            case ERROR_CODE_UNKNOWN_ERROR:
                return "ERROR_CODE_UNKNOWN_ERROR";
            default:
                break;
        }
        return "<unknown error code>";
    }
}
