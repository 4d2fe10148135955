package com.eltavan.dvb;

/**
 * Holds a demux id. Each method forwards that id to the native library.
 */
public class Demux {
	
	protected int mDmxId;
	public static final int SRC_TS0 = 0; /**< TS0 as input source */
	public static final int SRC_TS1 = 1; /**< TS1 as input source */
	public static final int SRC_TS2 = 2; /**< TS2 as input source */
	public static final int SRC_HIU = 3; /**< HIU as input source */
	/**
	 * SRC_DMX0 is 4 here but 0 in DVR and Descramblers, so a source constant from one class cannot
	 * be passed to another.
	 */
	public static final int SRC_DMX0 = 4; /**< DMX0 as input source */
	public static final int SRC_DMX1 = 5; /**< DMX1 as input source */
	public static final int SRC_DMX2 = 6; /**< DMX2 as input source */
	
	public static final int IN_FRONTEND = 0; /**< The stream is from the frontend directly */
	public static final int IN_DVR = 1;	     /**< The stream is from a DVR device */

	public static final int OUT_DECODER = 0; /**< Output stream to decoders */
	public static final int OUT_TAP = 1;     /**< Output stream to memory buffer specified by users */
	public static final int OUT_TS_TAP = 2;  /**< Output TS PES packets stream to memory buffer specified by users */ 
    public static final int OUT_TSDEMUX_TAP = 3; /**< Output stream to memory buffer of TS demuxed data*/

	public static final int PES_AUDIO = 0;     /**< Audio PES stream*/
	public static final int PES_VIDEO = 1;     /**< Video PES stream*/
	public static final int PES_TELETEXT = 2;     /**< TELETEXT PES stream*/
	public static final int PES_SUBTITLE = 3;     /**< SUBTITLE PES stream*/
	public static final int PES_PCR = 4;     /**< PCR PES stream*/
	public static final int PES_OTHER = 5;
	public static final int PES_RECORD = 6;
	public static final int PES_BYPASS = 7;

	/**
	 * Public and static, so a demux can be driven by id without a Demux instance.
	 */
	public static native int native_dmx_open (int dmx_id);
	public static native int native_dmx_close (int dmx_id);
	public static native int native_set_source (int dmx_id, int src);
	public static native int native_get_scrambled_flag(int dmx_id);

	static {
		System.loadLibrary("jnidmx");
	}

	public Demux(int dmx_id) {
		mDmxId = dmx_id;
	}
	
	/**
	 * Only prints a line. The native library is still loaded by the static block, because running
	 * main initializes the class.
	 */
	public static void main(String argv[])
	{
		System.out.println("testing \n");
	}
	
	/**
	 * A nonzero native result of open or setSource becomes a DemuxException; the result of close
	 * is discarded, so close reports no failure to the caller.
	 */
	public void open() throws DemuxException {
		if (native_dmx_open(mDmxId) != 0) {
			throw new DemuxException("Demux open failed");
		}
	}
	
	public void close() throws DemuxException {
		native_dmx_close(mDmxId);
	}
	
	public int getDmxId() {
		return mDmxId;		
	}
	
	public void setSource(int src) throws DemuxException {
		if (native_set_source(mDmxId, src) != 0) {
			throw new DemuxException("Demux set source failed");
		}
	}

	/**
	 * Returns the native flag unchanged. Its values are defined on the native side.
	 */
	public int getAVScrambledFlag() throws DemuxException {
		return native_get_scrambled_flag(mDmxId);
	}
}
