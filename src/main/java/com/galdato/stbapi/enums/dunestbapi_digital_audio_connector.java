/*
 * Digital audio connector choices, HDMI or S/PDIF, each with an integer code. getByValue scans the
 * constants for a matching code and returns null when none matches.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_digital_audio_connector {
	DIGITAL_AUDIO_CONNECTOR_HDMI(0),
	DIGITAL_AUDIO_CONNECTOR_SPDIF(1),
	;
	public int code;
	dunestbapi_digital_audio_connector( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getByValue( int value ) {
		return (T) values()[0].__getByValue(value);
	}

	@SuppressWarnings("unchecked")
	public <T> T __getByValue( int value ) {
		for ( dunestbapi_digital_audio_connector item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}
}
