/*
 * Checked exception that DVBStream.Init throws when the native server fails to start.
 */
package com.eltavan.dvbmw;

public class DVBStreamException extends java.lang.Exception {

    public DVBStreamException() {
    }

    public DVBStreamException(java.lang.String message) {
        super(message);
    }
}
