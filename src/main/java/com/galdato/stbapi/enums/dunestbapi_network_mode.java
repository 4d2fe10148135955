/*
 * Network configuration modes: DHCP, DHCP with manual DNS, or fully manual. Each has an integer
 * code equal to its ordinal, and getByValue returns null for any other number.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_network_mode {
	NETWORK_MODE_AUTO(0),	       ///< Automatic configuration using DHCP.
	NETWORK_MODE_AUTO_MANUAL_DNS(1),	       ///< DHCP and manual DNS
	NETWORK_MODE_MANUAL(2),    ///< Manual configuration of parameters.
	;

	public int code;
	dunestbapi_network_mode( int code ) {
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
		for ( dunestbapi_network_mode item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}
}
