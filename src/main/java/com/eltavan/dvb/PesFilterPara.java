/*
 * Package-private holder of filter settings, built empty and filled by field assignment.
 */
package com.eltavan.dvb;

class PesFilterPara {
	public int pid;
	public int intput; // input source
	public int output;
	public int pes_type;
	public boolean oneshot;
	public boolean check_crc;
	public boolean immediate_start;

	public PesFilterPara() {
	}
}
