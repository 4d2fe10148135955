package com.eltavan.smartcard;

/**
 * Reader parameters passed to and from the native library (GetParam, SetParam). Java reads no field.
 */
public class SmartcardPara
{

	public SmartcardPara() {
	}
}
