/*
 * Digital audio output modes (PCM, bitstream or automatic), each with an integer code. getByValue
 * maps a code back to its constant and returns null for any other number, for example 3.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_digital_audio_output {
	DIGITAL_AUDIO_OUTPUT_PCM(0),
	DIGITAL_AUDIO_OUTPUT_BITSTREAM(1),
	DIGITAL_AUDIO_OUTPUT_AUTO(2),
	;
	public int code;
	dunestbapi_digital_audio_output( int code ) {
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
		for ( dunestbapi_digital_audio_output item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}
}
