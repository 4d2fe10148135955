/*
 * Network connection types, with NETWORK_CONNECTION_NONE as its own code, 4. Code lookup returns
 * null for numbers outside 0 to 4.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_network_connection {
	NETWORK_CONNECTION_ETHERNET(0),   ///< Ethernet connection.
	NETWORK_CONNECTION_GIGAETH(1),  ///< Gigabit Ethernet connection.
	NETWORK_CONNECTION_WIFI(2),   ///< WiFi connection.
	NETWORK_CONNECTION_PPPOE(3),   ///< PPPoE connection.
	NETWORK_CONNECTION_NONE(4),   ///< no internet connection is available.
	;

	public int code;
	dunestbapi_network_connection( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getByValue( int value ) {
		// The result is cast to whatever type the caller expects; assigning it to an unrelated
		// type throws ClassCastException.
		return (T) values()[0].__getByValue(value);
	}

	@SuppressWarnings("unchecked")
	public <T> T __getByValue( int value ) {
		for ( dunestbapi_network_connection item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}
}
