package com.galdato.stbapi.enums;

public enum dunestbapi_daylight_saving {
	DAYLIGHT_SAVING_TIME_OFF(0),		///< Daylight saving time(DST) is disabled
	DAYLIGHT_SAVING_TIME_AUTO(1), ///< Daylight saving time(DST) is set automatically according to current time zone
	;
	public int code;
	dunestbapi_daylight_saving( int code ) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getByValue( int value ) {
		// Returns null for unknown codes. T is unchecked, so a wrong target type fails at the
		// caller's assignment.
		return (T) values()[0].__getByValue(value);
	}

	@SuppressWarnings("unchecked")
	public <T> T __getByValue( int value ) {
		for ( dunestbapi_daylight_saving item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}
}
