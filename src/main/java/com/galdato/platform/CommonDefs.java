/*
 * Holds shared integer codes for a three-way auto, yes or no choice.
 */
package com.galdato.platform;

class CommonDefs {

	static public int AUTO_YES_NO_CHOICE_AUTO = 0;
	static public int AUTO_YES_NO_CHOICE_YES = 1;
	static public int AUTO_YES_NO_CHOICE_NO = 2;

	public CommonDefs() {}
	
}
