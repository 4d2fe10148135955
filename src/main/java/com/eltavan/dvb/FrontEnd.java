/*
 * Wraps one tuner device number around static native calls: the tuning, status, voltage, 22k and
 * positioner methods forward frnd_dev_no with their arguments and return the native int result.
 * open() adds the instance to a static list shared by all instances, and close() takes it out,
 * both under the FrontEnd.class lock. The static on* dispatchers copy that list and call the
 * matching instance hook for each entry with the same device number. The hook builds an Event and
 * passes it to onEvent, which subclasses override. The native library loads when the class
 * initialises, before any of these calls can run.
 */
package com.eltavan.dvb;

import android.util.Log;

import java.util.ArrayList;

public class FrontEnd {
	public static final String TAG = "FrondEnd";
	/**
	 * Device number sent with every native call and compared by the static dispatchers; it is -1
	 * until the constructor assigns it.
	 */
	protected int frnd_dev_no = -1;
	
	public static final int DTV_LOOPTHROUGH       = (0x47);
	public static final int DTV_LOOPTHROUGH_IN_SUSPEND       = (0x48);
	
	/**
	 * Each status flag is a distinct bit, so a combined status is tested with &; for example 0x1F
	 * has HAS_SIGNAL through HAS_LOCK set and TIMEDOUT clear.
	 */
	public static final int HAS_SIGNAL   = 0x01;
	public static final int HAS_CARRIER  = 0x02;
	public static final int HAS_VITERBI  = 0x04;
	public static final int HAS_SYNC     = 0x08;
	public static final int HAS_LOCK     = 0x10;
	public static final int TIMEDOUT     = 0x20;
	public static final int REINIT       = 0x40;


     //dvb type
	public static final int TYPE_QPSK = 0;
	public static final int TYPE_QAM = 1;
	public static final int TYPE_OFDM = 2;
	public static final int TYPE_ATSC = 3;
	public static final int TYPE_ANALOG = 4;
	public static final int TYPE_DTMB = 5;
	public static final int TYPE_ISDBT = 6;

		/* temporary dvb-s v5 commands */
	public static final int DTV_ISDBT_PARTIAL_RECEPTION	=18;
	public static final int DTV_ISDBT_LAYER_ENABLED         =41;

	public static final int DTV_DVBT2_PLP_ID                =43;

     public static final int FEC_NONE = 0;
     public static final int FEC_1_2 = 1;    ///< 1/2 conv. code rate
     public static final int FEC_2_3 = 2;    ///< 2/3 conv. code rate
     public static final int FEC_3_4 = 3;      ///< 3/4 conv. code rate
     public static final int FEC_4_5 = 4;      ///< 4/5 conv. code rate
     public static final int FEC_5_6 = 5;      ///< 5/6 conv. code rate
     public static final int FEC_6_7 = 6;      ///< 6/7 conv. code rate
     public static final int FEC_7_8 = 7;      ///< 7/8 conv. code rate
     public static final int FEC_8_9 = 8;      ///< 8/9 conv. code rate
     /**
      * FEC_AUTO sits at 9, between 8/9 and 3/5, so these values are ids rather than an ordering by
      * rate and must not be compared with < or >.
      */
     public static final int FEC_AUTO =9;   ///< Auto detect
     public static final int FEC_3_5 = 10;      ///< 3/5 conv. code rate
     public static final int FEC_9_10 = 11;      ///< 9/10 conv. code rate

     // dvb option
         /// Frequency inversion flag
     public static final int INVERSION_OFF = 0;
     public static final int INVERSION_ON = 1;
     public static final int INVERSION_AUTO =2;

         //moudulate type
     public static final int QAM_16 = 1;
     public static final int QAM_32 = 2;
     public static final int QAM_64 = 3;
     public static final int QAM_128 = 4;
     public static final int QAM_256 = 5;
     public static final int QAM_AUTO = 6;
     public static final int VSB_8 = 7;
     public static final int VSB_16 = 8;

     /*DVBS2 APSK*/

     public static final int APSK_8 = 9;
     public static final int APSK_16 = 10;
     public static final int APSK_32 = 11;
     public static final int DQPSK = 12;

	 public static final int QPSK = 0;

	/* DVB-T */
	public static final int BANDWIDTH_8_MHZ = 0;
	public static final int BANDWIDTH_7_MHZ = 1;
	public static final int BANDWIDTH_6_MHZ = 2;
	public static final int BANDWIDTH_AUTO = 3;

     public static final int TRANSMISSION_MODE_2K = 0;
     public static final int TRANSMISSION_MODE_8K = 1;
     public static final int TRANSMISSION_MODE_AUTO = 2;
     /**
      * 4K is 3, after AUTO, so mode values are not ordered by FFT size.
      */
     public static final int TRANSMISSION_MODE_4K = 3;
     public static final int GUARD_INTERVAL_1_32 = 0;
     public static final int GUARD_INTERVAL_1_16 = 1;
     public static final int GUARD_INTERVAL_1_8 = 2;
     public static final int GUARD_INTERVAL_1_4 = 3;
     public static final int GUARD_INTERVAL_AUTO = 4;
     public static final int HIERARCHY_NONE = 0;
     public static final int HIERARCHY_1 = 1;
     public static final int HIERARCHY_2 = 2;
     /**
      * HIERARCHY_4 is 3, not 4; the value 4 means AUTO.
      */
     public static final int HIERARCHY_4 = 3;
     public static final int HIERARCHY_AUTO = 4;

	/**
	 * Registry of opened instances for all devices, created by the first open() and read or
	 * changed only under the FrontEnd.class lock; it stays null until some instance opens.
	 */
	public static ArrayList<FrontEnd> list = null;

	/**
	 * Inner, non-static class, so each Event belongs to a FrontEnd instance; the on*Event methods
	 * set msg on every event but fill signalStatus only for signal changes and moveTimeout only
	 * for rotor moving.
	 */
	public class Event {
		public static final int EVENT_FE_SIGNAL_CHANGE = 0;
		public static final int EVENT_FE_ROTOR_MOVING = 1;
		public static final int EVENT_FE_ROTOR_STOP = 2;
		public static final int EVENT_FE_SHORT_CIRCUIT = 3;
		public static final int EVENT_FE_SHORT_CIRCUIT_REPAIR = 4;

		public int type; // event type
		public int signalStatus; // signal change event.
		public int moveTimeout; // rotor moving event timeout
		public String msg; // event description

		public Event(int type) {
			this.type = type;
		}
	};

	public FrontEnd(int dev_no) {
		Log.d(TAG, "FrontEnd: dev_no = " + dev_no);
		frnd_dev_no = dev_no;
	}

	/**
     * open the frontend and register it for native callbacks
     * @param mode open mode passed to the native layer
     */
	public int open(int mode) {
		// Registration comes before native_open and is kept whatever that returns, so the instance
		// receives callbacks until close(). Opening the same instance twice adds it twice, and
		// each event then reaches it twice.
		Log.d(TAG, "open: mode = " + mode);

		synchronized (FrontEnd.class) {
			if (list == null)
				list = new ArrayList<FrontEnd>();
			list.add(this);
		}
		return native_open(frnd_dev_no, mode);
	}

	/**
     * @param param frontend hardware parameter
     */
	public int lock(FrontEndPara param) {
		return native_lock(param, frnd_dev_no);
	}

	public int close() {
		// The native close runs first and its result is returned, but the instance is unregistered
		// regardless. ArrayList.remove drops one occurrence, so an instance opened twice needs two
		// closes to stop receiving events.
		int ret = native_close(frnd_dev_no);
		synchronized (FrontEnd.class) {
			if (list != null && !list.isEmpty())
				list.remove(this);
		}
		return ret;
	}

	public int getStatus() {
		return native_getStatus(frnd_dev_no);
	}
	/**
	 * 
	 * @return 显示SNR值
	 */
	public int getSNR() {
		return native_getSNR(frnd_dev_no);
	}
	
	/**
	 *
	 * @return 显示BER值
	 */
	public int getBER() {
		return native_getBER(frnd_dev_no);
	}
	/**
	 * 
	 * @return 显示信号强度
	 */
	public int getStrength() {
		return native_getStrength(frnd_dev_no);
	}

	public int setPara(FrontEndPara setting) {
		return native_setPara(setting, frnd_dev_no);
	}

	public FrontEndPara getPara() {
		// native_getPara returns a plain Object; the cast throws ClassCastException if it is
		// anything but a FrontEndPara.
		return (FrontEndPara) native_getPara(frnd_dev_no);
	}

	public FrontEndInfo getInfo() {
		return (FrontEndInfo) native_getInfo(frnd_dev_no);
	}

	public int setProp(int cmd, int val) {
		Log.d(TAG, "setVoltage: cmd = " + cmd + " val = " + val);
		return native_setProp(frnd_dev_no, cmd, val);
	}

	public int setVoltage(int voltage) {
		Log.d(TAG, "setVoltage: fe_sec_voltage = " + voltage);
		return native_setVoltage(frnd_dev_no, voltage);
	}

	public int set22k(int fe_sec_22k) {
		Log.d(TAG, "set22k: fe_sec_22k = " + fe_sec_22k);
		return native_set22k(frnd_dev_no, fe_sec_22k);
	}

	/**
	 * set looper delayed time
	 * 
	 * @param delay
	 *            the delayed time in ms
	 */
	public int setThreadDelay(int delay) {
		return native_setThreadDelay(frnd_dev_no, delay);
	}

	public int diseqcPositionerGotoX(double local_longitude,
			double local_latitude, double satellite_longitude) {
		// The three coordinates go to the native layer unchanged, with no range check here.
		Log.d(TAG, "diseqcPositionerGotoX: (local_longitude = " + local_longitude
				+ " local_latitude = " + local_latitude
				+ " satellite_longitude = "+ satellite_longitude);
		return native_diseqcPositionerGotoX(frnd_dev_no, local_longitude,
				local_latitude, satellite_longitude);
	}

	public int diseqcPositionerGotoPosition(int position_number) {
		Log.d(TAG, "diseqcPositionerGotoPosition: position_number = "
						+ position_number);
		return native_diseqcPositionerGotoPosition(frnd_dev_no, position_number);
	}

	public int diseqcPositionerMoveEast(int unit) {
		Log.d(TAG, "diseqcPositionerMoveEast: unit = " + unit);
		return native_diseqcPositionerMoveEast(frnd_dev_no, unit);
	}

	public int diseqcPositionerMoveWest(int unit) {
		Log.d(TAG, "diseqcPositionerMoveWest: unit = " + unit);
		return native_diseqcPositionerMoveWest(frnd_dev_no, unit);
	}

	public int diseqcPositionerSetWestLimit() {
		Log.d(TAG, "diseqcPositionerSetWestLimit");
		return native_diseqcPositionerSetWestLimit(frnd_dev_no);
	}

	public int diseqcPositionerSetEastLimit() {
		Log.d(TAG, "diseqcPositionerSetEastLimit");
		return native_diseqcPositionerSetEastLimit(frnd_dev_no);
	}

	public int diseqcPositionerDisableLimit() {
		Log.d(TAG, "diseqcPositionerDisableLimit");
		return native_diseqcPositionerDisableLimit(frnd_dev_no);
	}

	public int diseqcPositionerStorePosition(int position_number) {
		Log.d(TAG, "diseqcPositionerStorePosition: position_number = " + position_number);
		return native_diseqcPositionerStorePosition(frnd_dev_no, position_number);
	}

	public int diseqcPositionerStopMoving() {
		Log.d(TAG, "diseqcPositionerStopMoving");
		return native_diseqcPositionerStopMoving(frnd_dev_no);
	}

	public int diseqcPositionerRecalculate(int position_number) {
		Log.d(TAG, "diseqcPositionerRecalculate: position_number = " + position_number);
		return native_diseqcPositionerRecalculate(frnd_dev_no, position_number);
	}

	/**
	 * Static and device-independent, so frnd_dev_no is not used. Arguments pass in order, so
	 * ChanBW, mode, interval, TSMode and priority fill the native ChanBW, modulation, FFTMode,
	 * GuardInterval and CodeRate slots.
	 */
	public int calcTerrCNPercentNorDig(float CN, int ChanBW, int mode, int interval, int TSMode, int priority) {
		return native_calcTerrCNPercentNorDig(CN, ChanBW, mode, interval,TSMode, priority);
	}
	/**
	 * Also device-independent; power, ChanBW and mode fill the native strength, mode and
	 * modulation slots.
	 */
	public int calcTerrPowerPercentNorDig(int power, int ChanBW, int mode) {
		return native_calcTerrPowerPercentNorDig(power, ChanBW, mode);
	}

	/**
	 * override to receive frontend events
	 */
	public void onEvent(Event event) {

	}

	/**
	 * The device id is an explicit argument: native_lock and native_setPara take it after the
	 * parameter object, and the others take it first.
	 */
	public static native int native_open(int id, int mode);
	public static native int native_lock(FrontEndPara para,int id);
	public static native int native_close(int id); 
	public static native Object native_getPara(int id); 
	public static native Object native_getInfo(int id); 
	public static native int native_setPara(FrontEndPara para,int id);
	public static native int native_setProp(int id, int cmd, int val);
	public static native int native_setVoltage(int id, int voltage);
	public static native int native_set22k(int id, int onoff);
	public static native int native_setThreadDelay(int id, int delay);

	public static native int native_getStatus(int id);
	public static native int native_getSNR(int id);
	public static native int native_getBER(int id);
	public static native int native_getStrength(int id);
	public static native int native_diseqcPositionerGotoX(int id, double local_longitude,double local_latitude, double satellite_longitude);
	public static native int native_diseqcPositionerGotoPosition(int id, int position_number);
	public static native int native_diseqcPositionerMoveEast(int id, int unit);
	public static native int native_diseqcPositionerMoveWest(int id, int unit);
	public static native int native_diseqcPositionerSetWestLimit(int id);
	public static native int native_diseqcPositionerSetEastLimit(int id);
	public static native int native_diseqcPositionerDisableLimit(int id);
	public static native int native_diseqcPositionerStorePosition(int id, int position_number);
	public static native int native_diseqcPositionerStopMoving(int id);
	public static native int native_diseqcPositionerRecalculate(int id, int position_number);

	static {
		// Runs once at class initialisation, so the library is loaded before any native method can
		// be reached; if it is missing, the first use of FrontEnd fails with UnsatisfiedLinkError.
		System.loadLibrary("jnifrontend"); // lib so
	}

	public static native int  native_calcTerrCNPercentNorDig(float CN, int ChanBW, int modulation, int FFTMode, int GuardInterval, int CodeRate);
	public static native int  native_calcTerrPowerPercentNorDig(int strength, int mode, int modulation);
	/**
	 * Delivers the event to every registered instance with this device number, in registration
	 * order. The callbacks iterate a copy of the list, so an open or close made meanwhile takes
	 * effect from the next event.
	 */
	public static void onChanged(int dev_no, int status) {
		Log.d(TAG,"onChanged: (dev_no = " + dev_no + " status = " + status + ")");
		for (FrontEnd fe : snapshot()) {
			if (fe.frnd_dev_no == dev_no)
				fe.onChangedEvent(status);
		}
	}

	/**
	 * Uses the same fan-out as onChanged; timedout becomes the event's moveTimeout.
	 */
	public static void onRotorMoving(int dev_no, int timedout) {
		Log.d(TAG,"onRotorMoving: dev_no = " + dev_no);
		for (FrontEnd fe : snapshot()) {
			if (fe.frnd_dev_no == dev_no)
				fe.onRotorMovingEvent(timedout);
		}
	}

	/**
	 * The rotor-stop and short-circuit dispatchers carry no payload, so their events hold only
	 * type and msg.
	 */
	public static void onRotorStop(int dev_no) {
		Log.d(TAG,"onRotorStop: dev_no = " + dev_no);
		for (FrontEnd fe : snapshot()) {
			if (fe.frnd_dev_no == dev_no)
				fe.onRotorStopEvent();
		}
	}
	
	public static void onShortCircuit(int dev_no) {
		Log.d(TAG,"onShortCircuit: dev_no = " + dev_no);
		for (FrontEnd fe : snapshot()) {
			if (fe.frnd_dev_no == dev_no)
				fe.onShortCircuitEvent();
		}
	}

	public static void onShortCircuitRepair(int dev_no) {
		Log.d(TAG,"onShortCircuitRepair: dev_no = " + dev_no);
		for (FrontEnd fe : snapshot()) {
			if (fe.frnd_dev_no == dev_no)
				fe.onShortCircuitRepairEvent();
		}
	}

	/**
	 * Copies under the lock so hooks run without holding it, and a hook that opens or closes
	 * cannot cause a ConcurrentModificationException in the loop. list must be non-null, which
	 * holds once any instance has called open().
	 */
	private static ArrayList<FrontEnd> snapshot() {
		synchronized (FrontEnd.class) {
			return new ArrayList<FrontEnd>(list);
		}
	}

	public static native int native_onEvent(int id);
	/**
	 * Turns raw status bits into a signal-change Event. Because the method is public, a direct
	 * call reaches onEvent exactly as a dispatched one does.
	 */
	public void onChangedEvent(int status) {
		Event event = new Event(Event.EVENT_FE_SIGNAL_CHANGE);
		event.msg = "FE signal change";
		event.signalStatus = status;
		onEvent(event);
	}

	public void onRotorMovingEvent(int timeout) {
		Event event = new Event(Event.EVENT_FE_ROTOR_MOVING);
		event.msg = "FE rotor moving";
		event.moveTimeout = timeout;
		onEvent(event);
	}

	public void onRotorStopEvent() {
		Event event = new Event(Event.EVENT_FE_ROTOR_STOP);
		event.msg = "FE rotor stop";
		onEvent(event);
	}

	public void onShortCircuitEvent() {
		Event event = new Event(Event.EVENT_FE_SHORT_CIRCUIT);
		event.msg = "FE short circuit";
		onEvent(event);
	}

	public void onShortCircuitRepairEvent() {
		Event event = new Event(Event.EVENT_FE_SHORT_CIRCUIT_REPAIR);
		event.msg = "FE short circuit repair";
		onEvent(event);
	}

	/**
	 * open the frontend in mode 0
	 */
	public int open(){
		return open(0);
	}
}
