/*
 * Wraps one numbered DVR device through native functions from the jnidvr library, loaded once when
 * the class initialises. Each instance keeps its device number and passes it to the matching
 * native call. Every status call turns a nonzero result into a DVRException. read is the
 * exception: it hands back the native result unchanged. The shown code enforces no order among
 * open, startRecord, read, stopRecord and close.
 */
package com.eltavan.dvb;

public class DVR {

	private int dev_no;
	private int src;
	public static final int AM_DVR_SRC_DMX0 = 0;
	public static final int AM_DVR_SRC_DMX1 = 1;

	private native int native_dvr_open(int dev);
	private native int native_dvr_close(int dev);
	private native int native_dvr_read(int dev, byte[] buf, int off, int count);
	private native int native_dvr_set_buf_size(int dev, int size);
	private native int native_dvr_start_record(int devno, int pid_count, short pids[]);
	private native int native_dvr_stop_record(int devno);
	/**
	 * This is static and takes a device number, so it needs no DVR instance.
	 */
	private static native int native_dvr_set_source(int devno, int source);

	public DVR(int devno) {
		this.dev_no = devno;
		this.src = AM_DVR_SRC_DMX0;
	}

	static {
		System.loadLibrary("jnidvr");
	}

	/**
	 * Selects the input for any device number. A nonzero native status becomes a DVRException.
	 */
	public static void setSource(int devno, int source) throws DVRException {
		if (native_dvr_set_source (devno, source) != 0) {
			throw new DVRException ("DVR set source failed");
		}
	}
	
	/**
	 * Close a DVR device.
	 */
	
	public void close() throws DVRException {
		if (native_dvr_close(dev_no) != 0) {
			throw new DVRException ("DVR device close failed");
		}
	}
	
	/**
	 * open a DVR device.
	 */
	
	public void open() throws DVRException {
		if (native_dvr_open(dev_no) != 0) {
			throw new DVRException ("DVR device open failed");
		}
	}

    /**
     * read to buffer
     * @param buf The data buffer
     */

	public int read(byte[] buf, int off, int count) {
		// The caller reads success, count or failure only from the returned value, since no
		// exception is thrown.
		return native_dvr_read(dev_no, buf, off, count);
	}
	
	/**
	 * set up a DVR device buffer size.
	 */
	public void setBufferSize(int size) throws DVRException {
		if (native_dvr_set_buf_size(dev_no, size) != 0) {
			throw new DVRException ("DVR set buf size failed");
		}
	}
	
	/**
	 * pid_count goes to native code separately, not taken from pids.length, so the caller keeps
	 * the two consistent.
	 */
	public void startRecord(int pid_count, short pids[]) throws DVRException {
		if (native_dvr_start_record(dev_no, pid_count, pids) != 0) {
			throw new DVRException ("DVR start record failed");
		}
	}
	
	public void stopRecord() throws DVRException {
		if (native_dvr_stop_record(dev_no) != 0) {
			throw new DVRException ("DVR stop record failed");
		}
	}
}
