/*
 * Checked exception that can be created with or without a message.
 */
package com.eltavan.dvbmw;

public class DVBCiCtrlException extends Exception {
    public DVBCiCtrlException () {
        super();
    }

    public DVBCiCtrlException (String message) {
        super(message);
    }
}
