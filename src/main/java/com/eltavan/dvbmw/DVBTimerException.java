/*
 * Checked exception that DVBTimer throws when a native timer call fails.
 */
package com.eltavan.dvbmw;

public class DVBTimerException extends Exception {

    public DVBTimerException() {
    }

    public DVBTimerException(String message) {
        super(message);
    }
}
