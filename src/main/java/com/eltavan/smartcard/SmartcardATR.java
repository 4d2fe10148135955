/*
 * SmartcardData subtype that Reset returns, adding nothing of its own.
 */
package com.eltavan.smartcard;

public class SmartcardATR extends SmartcardData
{

	public SmartcardATR() {
		super();
	}
}
