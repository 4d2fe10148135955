/*
 * Holds one satellite's tuning parameters as public mutable fields that callers read and write
 * directly. The no-argument constructor fills defaults, the copy constructor duplicates another
 * instance field by field, equals compares most fields by value, and toString prints them for
 * logging. A single static flag, set through setIncreasedLnbVoltage, is shared across all
 * instances rather than stored per satellite.
 */
package com.eltavan.dvbmw;

public class SatellitePara {
	public String name;
	public int lnb_num;
	public int lof_hi;
	public int lof_lo;
	public int lof_threshold;
	public int signal_22khz;
	public int voltage_mode;
	public int motor_num;
	public int position_number;
	public int lo_direction;
	public int la_direction;
	public double longitude;
	public double latitude;
	public double sat_longitude;
	public int diseqc_mode;
	public int toneburst;
	/**
	 * Starts at 1 rather than 0, both here and again in the no-argument constructor, unlike the
	 * other int fields.
	 */
	public int uniposition = 1;
	public int uniformat = 1;
	public int committed_cmd;
	public int uncommitted_cmd;
	public int repeats;
	public int cmd_order;
	public int fast_diseqc;
	public int seq_repeat;
	public int user_band;
	public int ub_freq;
	public int fastScanMode;
	
	@Override
	public String toString() {
		// Lists every instance field but leaves out the static flag; uniposition and uniformat
		// come last, with no space after their commas.
		return "SatellitePara [name=" + name + ", lnb_num=" + lnb_num
				+ ", lof_hi=" + lof_hi + ", lof_lo=" + lof_lo + ", lof_threshold=" + lof_threshold
				+ ", signal_22khz=" + signal_22khz + ", voltage_mode="
				+ voltage_mode + ", motor_num=" + motor_num
				+ ", position_number=" + position_number + ", lo_direction="
				+ lo_direction + ", la_direction=" + la_direction
				+ ", longitude=" + longitude + ", latitude=" + latitude
				+ ", sat_longitude=" + sat_longitude + ", diseqc_mode="
				+ diseqc_mode +  ", toneburst=" + toneburst
				+ ", committed_cmd=" + committed_cmd + ", uncommitted_cmd="
				+ uncommitted_cmd + ", repeats=" + repeats
				+ ", cmd_order=" + cmd_order + ", fast_diseqc=" + fast_diseqc
				+ ", seq_repeat=" + seq_repeat + ", user_band=" + user_band
				+ ", ub_freq=" + ub_freq + ", fastScanMode=" +
				fastScanMode + ",uniposition=" + uniposition + ",uniformat=" +
				uniformat + "]";
	}

	/**
	 * Sets lnb_num and user_band to 0xffffffff, which as a Java int is -1; motor_num is not
	 * assigned, so it keeps its default of 0.
	 */
	public SatellitePara() {
		this.name = new String(" ");
		this.lnb_num = 0xffffffff;
		this.lof_hi = 0;
		this.lof_lo = 0;
		this.lof_threshold = 0;
		this.signal_22khz = 0;
		this.voltage_mode = 0;
		this.position_number = 0;
		this.lo_direction = 0;
		this.la_direction = 0;
		this.longitude = 0;
		this.latitude = 0;
		this.sat_longitude = 0;
		this.diseqc_mode = 0;
		this.toneburst = 0;
		this.uniposition = 1;
		this.uniformat = 1;
		this.committed_cmd = 0;
		this.uncommitted_cmd = 0;
		this.repeats = 0;
		this.cmd_order = 0;
		this.fast_diseqc = 0;
		this.seq_repeat = 0;
		this.user_band = 0xffffffff;
		this.ub_freq = 0;
		this.fastScanMode = 0;
	}

	/**
	 * Copies each field from src, including motor_num and the two uni fields; the name goes
	 * through new String, which throws NullPointerException if src.name is null.
	 */
	public SatellitePara(SatellitePara src) {
		this.name = new String(src.name);
		this.lnb_num = src.lnb_num;
		this.lof_hi = src.lof_hi;
		this.lof_lo = src.lof_lo;
		this.lof_threshold = src.lof_threshold;
		this.signal_22khz = src.signal_22khz;
		this.voltage_mode = src.voltage_mode;
		this.motor_num = src.motor_num;
		this.position_number = src.position_number;
		this.lo_direction = src.lo_direction;
		this.la_direction = src.la_direction;
		this.longitude = src.longitude;
		this.latitude = src.latitude;
		this.sat_longitude = src.sat_longitude;
		this.diseqc_mode = src.diseqc_mode;
		this.toneburst = src.toneburst;
		this.uniposition = src.uniposition;
		this.uniformat = src.uniformat;
		this.committed_cmd = src.committed_cmd;
		this.uncommitted_cmd = src.uncommitted_cmd;
		this.repeats = src.repeats;
		this.cmd_order = src.cmd_order;
		this.fast_diseqc = src.fast_diseqc;
		this.seq_repeat = src.seq_repeat;
		this.user_band = src.user_band;
		this.ub_freq = src.ub_freq;
		this.fastScanMode = src.fastScanMode;
	}

	/**
	 * Writes a static field, so the setting affects the class as a whole, not a single
	 * SatellitePara.
	 */
	public static void setIncreasedLnbVoltage(boolean enabled) {
		increase_lnb_voltage = enabled;
	}

	private static boolean increase_lnb_voltage;

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof SatellitePara)) {
			return false;
		}

		// The instanceof check above guarantees this cast succeeds.
		SatellitePara b = (SatellitePara) other;
		if (this == b) {
			return true;
		}
		return lnb_num == b.lnb_num && lof_hi == b.lof_hi
				&& lof_lo == b.lof_lo && lof_threshold == b.lof_threshold && signal_22khz == b.signal_22khz
				&& voltage_mode == b.voltage_mode && motor_num == b.motor_num
				&& position_number == b.position_number
				&& lo_direction == b.lo_direction
				&& la_direction == b.la_direction
				&& longitude == b.longitude
				&& latitude == b.latitude
				&& sat_longitude == b.sat_longitude
				&& diseqc_mode == b.diseqc_mode
				&& toneburst == b.toneburst
				&& uniposition == b.uniposition
				&& uniformat == b.uniformat
				&& committed_cmd == b.committed_cmd
				&& uncommitted_cmd == b.uncommitted_cmd
				&& repeats == b.repeats
				&& cmd_order == b.cmd_order
				&& fast_diseqc == b.fast_diseqc
				&& seq_repeat == b.seq_repeat 
				&& fastScanMode == b.fastScanMode;
	}
}
