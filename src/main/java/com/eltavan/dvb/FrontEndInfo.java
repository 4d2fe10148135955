/*
 * Plain holder of a tuner's type, name, frequency and symbol-rate limits, returned by
 * FrontEnd.getInfo.
 */
package com.eltavan.dvb;

public class FrontEndInfo {
	public int type;
	public String name;
	public int frequency_min;
	public int frequency_max;
	public int frequency_stepsize;
	public int frequency_tolerance;
	public int symbol_rate_min;
	public int symbol_rate_max;
	public int symbol_rate_tolerance;
	public int notifier_delay;
	public FrontEndInfo(){
	}
}
