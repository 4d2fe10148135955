/*
 * Aspect ratio settings, each with an integer code. getByValue converts a code to a constant, and
 * fromShortString and toShortString convert to and from forms such as 16x9.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_aspect_ratio {
	ASPECT_RATIO_AUTO(0),
	ASPECT_RATIO_16_9(1),
	ASPECT_RATIO_4_3(2),
	;
	public int code;
	dunestbapi_aspect_ratio( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Parses a short form such as 16x9 or 4x3.
	 */
	public static dunestbapi_aspect_ratio fromShortString( String shortString ) {
		if ( shortString == null ) return null;
		try {
			// For example, "16x9" becomes "16X9", then "16_9", giving ASPECT_RATIO_16_9. An
			// unknown name makes valueOf throw, and the catch turns that into null.
			return valueOf("ASPECT_RATIO_" + shortString.toUpperCase().replace("X", "_"));
		} catch ( Throwable e ) {}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getByValue( int value ) {
		// Delegates to the first constant's instance method. The generic return is an unchecked
		// cast, so a caller assigning it to an incompatible type gets a ClassCastException.
		return (T) values()[0].__getByValue(value);
	}

	@SuppressWarnings("unchecked")
	public <T> T __getByValue( int value ) {
		for ( dunestbapi_aspect_ratio item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}

	public String toShortString () {
		// 4x3, 16x9
		String s = toString().substring("ASPECT_RATIO_".length());
		return s.toLowerCase().replace("_", "x");
	}
}
