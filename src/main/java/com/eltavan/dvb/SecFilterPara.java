/*
 * Holds section filter settings; the constructor allocates each of the four byte arrays with 16
 * entries, so callers fill them in place.
 */
package com.eltavan.dvb;

public class SecFilterPara {
	//max 16 filter item
	public int pid;
	public byte pid_advance;
	
	public byte[] mask;
	public byte[] filter; 
	public byte[] mode;
	public byte[] advance;
	
	public int timeout;
	public boolean check_crc;
	public boolean oneshot;
	public boolean immediate_start;
	public SecFilterPara(){
		mask = new byte[16];
		filter = new byte[16];
		mode = new byte[16];
		advance = new byte[16];
	}
	
}
