/*
 * Checked exception that DVBScanner throws when a native scan call fails.
 */
package com.eltavan.dvbmw;

public class DVBScannerException extends java.lang.Exception {

    public DVBScannerException() {
    }

    public DVBScannerException(java.lang.String message) {
        super(message);
    }
}
