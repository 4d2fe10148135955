/*
 * Remote-control key identifiers, each with an integer code. getByValue maps a code back to its
 * constant by a linear scan and returns null for codes not listed. The codes are sparse, so a
 * constant's ordinal differs from its code, and lookups must use getCode.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_key {
	/**
	 * getByValue(0) returns this constant, but any unlisted code returns null rather than
	 * KEY_UNKNOWN.
	 */
	KEY_UNKNOWN(0),

	KEY_RETURN(8),
	KEY_CLEAR(12),
	KEY_ENTER(13),
	KEY_POPUP(18),
	KEY_PAUSE(19),
	KEY_TV(22),
	KEY_PPLUS(33),
	KEY_PMINUS(34),
	KEY_LEFT(37),
	KEY_UP(38),
	KEY_RIGHT(39),
	KEY_DOWN(40),
	KEY_SELECT(41),
	KEY_0(48),
	KEY_1(49),
	KEY_2(50),
	KEY_3(51),
	KEY_4(52),	
	KEY_5(53),
	KEY_6(54),
	KEY_7(55),
	KEY_8(56),
	KEY_9(57),

	KEY_ANGLE(168),
	KEY_SEARCH(170),
	KEY_MUTE(173),
	KEY_VMINUS(174),
	KEY_VPLUS(175),
	KEY_NEXT(176),
	KEY_PREV(177),
	KEY_STOP(178),
	KEY_A(193),
	KEY_B(194),	
	KEY_C(195),
	KEY_D(196),
	KEY_URL(197),
	KEY_EJECT(198),
	KEY_INFO(199),
	KEY_TOP_MENU(200),
	KEY_SETUP(201),
	KEY_MODE(202),
	KEY_SLOW(203),
	KEY_REW(204),	
	KEY_FWD(205),
	KEY_SUBTITLE(206),
	KEY_AUDIO(207),
	KEY_REC(208),
	KEY_DUNE(209),

	KEY_PLAY(250),
	KEY_ZOOM(251),
	KEY_POWER(252),
	;

	public int code;
	dunestbapi_key( int code ) {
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
		// The scan calls values(), which builds a new array on each lookup.
		for ( dunestbapi_key item : values() )
			if ( item.getCode() == value ) return (T) item;
		return null;
	}
}
