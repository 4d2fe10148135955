package com.galdato.stbapi.enums;

public enum dunestbapi_exit_browser_mode {
	EXIT_BROWSER_MODE_RESTART(0),		///< when closing browser, just return to Dune interface
	EXIT_BROWSER_MODE_STANDBY(1),		///< when closing browser, go to standby mode
	EXIT_BROWSER_MODE_POWER_OFF(2), 		///< when closing browser, power off completely
	/**
	 * 1000 is not the ordinal (3), so conversions must go by code.
	 */
	EXIT_BROWSER_MODE_CLOSE(1000),			///< special mode to close browser without returning to Dune UI
	;
	public int code;
	dunestbapi_exit_browser_mode( int code ) {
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
		for ( dunestbapi_exit_browser_mode item : values() )
			if ( item.code == value ) return (T) item;
		return null;
	}
}
