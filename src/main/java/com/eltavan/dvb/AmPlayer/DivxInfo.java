package com.eltavan.dvb.AmPlayer;

/**
 * DivX information built by the native player (getDivxInfo). Java reads no field.
 */
public class DivxInfo {

	public DivxInfo() {
	}
}
