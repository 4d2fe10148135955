package com.eltavan.dvb;

/**
 * This exception indicates that DVR has failed
 */
public class DVRException extends Exception {

	public DVRException() {
	}

	/**
	 * Carries only a message. Unlike DemuxException, it holds no error code.
	 */
	public DVRException(String message) {
        super(message);
	}
}
