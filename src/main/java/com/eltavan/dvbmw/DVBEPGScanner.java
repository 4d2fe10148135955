package com.eltavan.dvbmw;

import android.util.Log;

import com.galdato.shell.RoConfig;

public class DVBEPGScanner
{
	private static final String TAG = "DVBScanner";

	/**
	 * Union of the ten DVB bits 0x1 through 0x200 (PAT, PMT, CAT, SDT, NIT, TDT and the four EIT
	 * bits), so it also includes SCAN_CAT.
	 */
	public static final int SCAN_DVB_ALL = 0x3FF;
	public static final int SCAN_PAT = 0x01;
	public static final int SCAN_PMT = 0x02;
	public static final int SCAN_SDT = 0x08;
	public static final int SCAN_NIT = 0x10;
	/**
	 * EIT masks combine: 0x40|0x80 = 0xC0 for present/following, 0x100|0x200 = 0x300 for schedule,
	 * and both sets together give 0x3C0.
	 */
	public static final int SCAN_EIT_ALL = 0x3C0;
	public static final int SCAN_EIT_PF_ALL = 0xC0;
	public static final int SCAN_EIT_PF_ACT = 0x40;
	public static final int SCAN_EIT_PF_OTH = 0x80;
	public static final int SCAN_EIT_SCHE_ALL = 0x300;
	public static final int SCAN_EIT_SCHE_ACT = 0x100;
	public static final int SCAN_EIT_SCHE_OTH = 0x200;
	public static final int SCAN_TDT = 0x20;

	/**
	 * 0x7C00 covers MGT, VCT, STT, RRT and PSIP EIT, and the low 0x7 adds PAT, PMT and CAT, which
	 * the DVB set shares.
	 */
	public static final int SCAN_ATSC_ALL = 0x7C07;
	public static final int SCAN_MGT = 0x400;
	public static final int SCAN_VCT = 0x800;
	public static final int SCAN_RRT = 0x2000;
	public static final int SCAN_STT = 0x1000;
	public static final int SCAN_PSIP_EIT = 0x4000;

	public static final int SCAN_CAT = 0x4;

	public static final int CA_NONE = 0;
	public static final int CA_VERIMATRIX = 1;

	public static final int NETWORK_OFF = 0;
	public static final int NETWORK_ETHERNET = 1;
	public static final int NETWORK_WIFI = 2;

	public static final int EVT_NEW_EIT = 1;

	/**
	 * Last mode accepted by setMode, which resume() reapplies; pause() leaves it untouched, and it
	 * stays 0 until a setMode call succeeds.
	 */
	private int mode;
	private int fendDevId;
	private int dmxDevId;
	/**
	 * A nonzero value makes open() configure the CA server from CAServerIp and CAServerPort before
	 * creating the handle.
	 */
	private int CAType;
	private String CAServerIp;
	private String CAServerPort;
	private boolean enableUpdateName = false;
	/**
	 * Passed to native_epg_create; open() rewrites bit 0x10 in this field from enableUpdateName.
	 */
	private int networkStatus;

	/**
	 * Native scanner handle; 0 means not open, and the guarded methods check it before any native
	 * call that takes it.
	 */
	private int hepg = 0;

	/**
	 * Notification record whose payload field depends on type: eventId for the sub play events,
	 * serviceId for program and teletext/subtitle updates, tsId for TS updates, pmt for PMT. As a
	 * non-static inner class it needs an enclosing scanner.
	 */
	public class Event
	{
		public static final int EVENT_EPG_NEW_EIT = 0;
		public static final int EVENT_EPG_NEW_SUB_PLAY = 1;
		public static final int EVENT_EPG_SUB_PLAY_START = 2;

		public static final int EVENT_EPG_NEW_TDT = 3;
		public static final int EVENT_EPG_NEW_STT = 4;
		public static final int EVENT_EPG_NEW_RRT = 5;
		public static final int EVENT_EPG_NEW_SDT = 6;
		public static final int EVENT_EPG_NEW_PMT = 7;
		public static final int EVENT_EPG_NEW_UPDATE_PROGRAM = 8;
		public static final int EVENT_EPG_NEW_UPDATE_TS = 9;
		public static final int EVENT_EPG_NEW_NIT = 10;
		public static final int EVENT_EPG_NEW_UPDATE_TELETEXT_SUBTITLE = 11;
		public int type;
		public String msg;
		public int eventId;
		public int serviceId;
		public int tsId;
		public byte[] pmt;

		public Event(int type)
		{
			this.type = type;
		}
	}

	public DVBEPGScanner()
	{
	}

	public void open() throws DVBEPGScannerException
	{
		// Already open: the create is skipped so the existing handle is not replaced.
		if (hepg != 0) {
			Log.e(TAG, "open: hepg != 0");
			return;
		}

		Log.i(TAG, "open CAType = "+CAType);
		// If the CA server setup fails, the exception leaves hepg at 0, so open() can be retried.
		if (CAType != CA_NONE) {
			String persistent = "/data/data/" + RoConfig.getPackageName() + "/files";
			int ret = native_epg_set_VMX_server(persistent, CAServerIp, CAServerPort);
			if (ret != 0)
				throw new DVBEPGScannerException("EPG set CA VMX Server fail");
		}

		// bit 0x10 of the network status carries the update-name flag
		if (enableUpdateName)
			networkStatus |= 0x10;
		else
			networkStatus &= 0xF;
		// Example: NETWORK_WIFI (2) with update-name enabled passes 0x12; with it disabled, 0x2
		// passes, since & 0xF keeps only the low four bits.
		hepg = native_epg_create(fendDevId, dmxDevId, CAType, networkStatus);
		if (hepg == 0)
			throw new DVBEPGScannerException("EPG Start failed");
	}

	public void close() throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "close: hepg == 0");
			return;
		}
		// hepg is cleared only after a successful destroy; on failure the handle stays set, so
		// close() can be called again.
		int ret = native_epg_destroy(hepg);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG Stop failed, ret="+ret);
		hepg = 0;
	}

	public void pause() throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "pause: hepg == 0");
			return;
		}

		// Mode 0 stops scanning but leaves the mode field as it was, which lets resume() restore
		// the previous mode.
		int ret = native_epg_set_mode(hepg, 0);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG SetMode failed, ret="+ret);
	}

	public void resume() throws DVBEPGScannerException
	{
		setMode(mode);
	}

	/**
	 * mode is a mask of SCAN_* bits, e.g. SCAN_PAT|SCAN_SDT = 0x09; the field is stored only after
	 * the native call returns 0, so a failed change keeps the old mode for resume().
	 */
	public void setMode(int mode) throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "setMode: hepg = 0");
			return;
		}

		int ret = native_epg_set_mode(hepg, mode);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG SetMode failed, ret="+ret);
		this.mode = mode;
	}


	public void setDVBTime(int msec) throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "setDVBTime: hepg == 0");
			return;
		}
		// The handle is checked but not passed; the native call receives only the time value.
		int ret = native_epg_set_dvb_time(msec);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG set dvb time failed, ret="+ret);
	}

	public void subscribeEvent(int eventMask) throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "subscribeEvent: hepg == 0");
			return;
		}
		int ret = native_epg_book_event(hepg, eventMask);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG subscribe event failed");
	}

	public void monitorService(int serviceId) throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "monitorService: hepg == 0");
			return;
		}

		int ret = native_epg_monitor_service(hepg, serviceId);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG Set monitor service_id="+serviceId+" failed, ret="+ret);
	}

	public void stopMonitorService(int serviceId) throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "stopMonitorService: hepg == 0");
			return;
		}

		int ret = native_epg_stop_monitor_service(hepg, serviceId);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG Stop monitor service_id="+serviceId+" failed, ret="+ret);
	}

	public void registerNotifyServices(int tsId, int ids[]) throws DVBEPGScannerException
	{
		if (hepg == 0) {
			Log.e(TAG, "registerNotifyServices: hepg == 0");
			return;
		}

		if (native_epg_register_notify_services(hepg, tsId, ids) != 0)
			throw new DVBEPGScannerException("EPG register notify services failed");
	}

	public void setCAType(int type) {
		if (hepg == 0) {
			Log.e(TAG, "eventBookGetCollision: hepg == 0");
			return ;
		}

		// CA_NONE is ignored, so this can switch to another CA type but never back to none; while
		// closed, nothing is stored either.
		if (type != CA_NONE) {
			CAType = type;
			native_epg_set_ca_type(hepg, type);
		}
	}

	public int eventBookGetCollision(int event_id, int start, int end, int event_mask) {
		if (hepg == 0) {
			Log.e(TAG, "eventBookGetCollision: hepg == 0");
			return -1;
		}
		// Returns -1 when closed, otherwise the native result unchanged; the handle is not passed
		// to the native call.
		return native_epg_event_book_get_collision(event_id, start, end, event_mask);
	}

	/**
	 * Each notification method builds one Event of its type, fills msg and any payload, and passes
	 * it to onEvent in the calling thread.
	 */
	public void onSubPlayStart(int eventId)
	{
		Event event;
		event = new Event(Event.EVENT_EPG_SUB_PLAY_START);
		event.msg = "sub play start ";
		event.eventId =	eventId;
		onEvent(event);
	}

	public void onNewSubPlay(int eventId)
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_SUB_PLAY);
		event.msg = "sub play will start ";
		event.eventId =	eventId;
		onEvent(event);
	}

	public void onNewEIT()
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_EIT);
		event.msg = "net EIT";
		onEvent(event);
	}

	public void onNewTDT() {
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_TDT);
		event.msg = "new TDT ";
		onEvent(event);
	}

	public void onNewSTT() {
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_STT);
		event.msg = "new STT ";
		onEvent(event);
	}

	public void onNewRRT() {
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_RRT);
		event.msg = "new RRT ";
		onEvent(event);
	}

	public void onNewSDT()
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_SDT);
		event.msg = "new SDT ";
		onEvent(event);
	}

	public void onNewPMT(byte[] data)
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_PMT);
		event.msg = "new PMT ";
		event.pmt = data;
		onEvent(event);
	}

	public void onUpdateProgram(int serviceId)
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_UPDATE_PROGRAM);
		event.msg = "update program";
		event.serviceId = serviceId;

		onEvent(event);
	}
	public void onUpdateTeletextSubtitle(int serviceId)
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_UPDATE_TELETEXT_SUBTITLE);
		event.msg = "Update Teletext Subtitle";
		event.serviceId = serviceId;

		onEvent(event);
	}
	public void onUpdateTS(int tsId)
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_UPDATE_TS);
		event.msg = "update TS";
		event.tsId = tsId;

		onEvent(event);
	}
	
	public void onNewNIT()
	{
		Event event;
		event = new Event(Event.EVENT_EPG_NEW_NIT);
		event.msg = "new NIT ";
		onEvent(event);
	}

	/**
	 * Receives every notification and does nothing; a subclass overrides it to act on events.
	 */
	public void onEvent(Event event)
	{
	}


	/**
	 * Only stored; the next open() uses it, and a handle that is already running keeps its
	 * devices.
	 */
	public void setSource(int fendDevId, int dmxDevId)
	{
		this.fendDevId = fendDevId;
		this.dmxDevId = dmxDevId;
	}

	/**
	 * Also sets CAType, so a nonzero type here makes open() configure the CA server first.
	 */
	public void setCAServerAddress(String serverIp, String serverPort, int type)
	{
		CAServerIp = serverIp;
		CAServerPort = serverPort;
		CAType = type;
	}

	public void setNetworkStatus(int networkStatus) throws DVBEPGScannerException
	{
		// Stored before the handle check, so a value set while closed is used by the next open().
		this.networkStatus = networkStatus;
		if (hepg == 0) {
			Log.e(TAG, "setNetworkStatus: hepg == 0");
			return;
		}

		// Sent as given: the bit 0x10 that open() adds for update-name is not added here.
		int ret = native_epg_set_network_status(hepg, networkStatus);
		if (ret != 0)
			throw new DVBEPGScannerException("EPG setNetworkStatus failed, ret=" + ret);
	}

	/**
	 * Affects only the next open(); setChangeUpdateNameStatus also changes a running scanner.
	 */
	public void setUpdateName(boolean enUpdateName)
	{
		enableUpdateName = enUpdateName;
	}

	public void setChangeUpdateNameStatus(boolean enUpdateName)
	{
		enableUpdateName = enUpdateName;
		if (hepg == 0) {
			Log.e(TAG, "setChangeUpdateNameStatus: hepg == 0");
			return;
		}

		// The native result is ignored, unlike in the other control calls.
		native_epg_update_name(hepg, enableUpdateName == true?1:0);
	}

	/**
	 * The getters below have no handle check and call native code whether or not the scanner is
	 * open.
	 */
	public int getUTCTime()
	{
		return native_epg_get_utc_time();
	}


	public String getGitVerInfo()
	{
		return native_epg_get_git_ver_info();
	}
	public String getGitBuildNameInfo()
	{
		return native_epg_get_build_name_info();
	}
	public String getGitBuildTimeInfo()
	{
		return native_epg_get_build_time_info();
	}
	public String getGitChanedTime()
	{
		return native_epg_get_git_last_chaned_time_info();
	}

	public String get_VMX_ID()
	{
		return native_epg_get_VMX_ID();
	}
	private native int native_epg_set_VMX_server(String persistent_path, String server_ip, String server_port);
	private native int native_epg_get_utc_time();
	private native int native_epg_create(int fendDevId, int dmxDevId, int ca_type, int networkStauts);
	private native int native_epg_destroy(int hepg);
	private native int native_epg_set_mode(int hepg, int mode);
	private native int native_epg_book_event(int hepg, int eventMast);
	private native int native_epg_monitor_service(int hepg, int serviceId);
	private native int native_epg_stop_monitor_service(int hepg, int serviceId);
	private native int native_epg_register_notify_services(int hepg, int tsId, int ids[]);
	private native int native_epg_update_name(int hepg, int enable);
	private native int native_epg_set_dvb_time(int msec);
	private native int native_epg_event_book_get_collision(int event_id, int start, int end, int event_mask);
	private native String native_epg_get_VMX_ID();

	private native String native_epg_get_git_ver_info();
	private native String native_epg_get_build_name_info();
	private native String native_epg_get_build_time_info();
	private native String native_epg_get_git_last_chaned_time_info();

	private native int native_epg_set_network_status(int hepg, int networkStatus);
	private native int native_epg_set_ca_type(int hepg, int ca_type);
	static {
		System.loadLibrary("jnidvbepgscanner");
	}
}
