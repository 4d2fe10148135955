/*
 * Bridges Java to the native jniciplusctrl library that drives a CI+ module. Command methods log
 * and forward their arguments to private native functions. The on* entry points wrap their
 * arguments in an Event and pass it to onEvent. The frontend, demux and slot settings live in
 * fields that open, setSource and setPassthroughCAM read. open therefore sends whatever those
 * fields hold when it runs, and the device ids are 0 until setSource changes them.
 */
package com.eltavan.ciplus;

import android.util.Log;

public class CiPlusCtrl {
    /**
     * Non-static inner class, so each Event is tied to the CiPlusCtrl that built it. Every on*
     * method fills slot and msg. Only onMMI_ENQ sets bind_flag and answer_length. contents is set
     * only by the menu and list callbacks and stays null otherwise.
     */
    public class Event {
        public Event(int type) {
            this.type = type;
        };

        public int type;
        public String msg;
        public int slot;
        public int bind_flag;
        public int answer_length;
        public String[] contents = null;
        public static final int EVENT_CI_INSERTED = 0;
        public static final int EVENT_CI_INITIALIZED = 1;
        public static final int EVENT_CI_REMOVED = 2;
        public static final int EVENT_CI_APPINFO = 3;
        public static final int EVENT_CI_MMI_CLOSE = 4;
        public static final int EVENT_CI_MMI_ENQ = 5;
        public static final int EVENT_CI_MMI_MENU = 6;
        public static final int EVENT_CI_MMI_LIST = 7;
    }

    private static final String TAG = "CiPlusCtrl";
    /**
     * mSlots starts as SRC_SLOT_A and nothing in this class reassigns it, so every native call
     * that takes a slot count receives 1.
     */
    private static final int SRC_SLOT_A = 1;
    private static final int SRC_SLOT_B = 2;
    /**
     * Both ids stay 0 until setSource replaces them. open, setSource and setPassthroughCAM read
     * the current values at the time of the call.
     */
    private int fendDevId = 0;
    private int dmxDevId = 0;
    private int mSlots = SRC_SLOT_A;

    /**
     * Sends the fields as they stand, so a call before any setSource passes 0, 0 and 1.
     */
    public void open() {
        Log.i(TAG, "CiPlusCtrl open");
        native_ci_create(fendDevId, dmxDevId, mSlots);
    }

    public void close() {
        Log.i(TAG, "CiPlusCtrl close");
        native_ci_destroy();
    }

    public void onCIInserted(int slot) {
        Log.i(TAG, "onCIInserted slot = " + slot);
        Event evt = new Event(Event.EVENT_CI_INSERTED);
        evt.slot = slot;
        evt.msg = "EVENT_CI_INSERTED";
        onEvent(evt);
    }

    public void onCIInited(int slot, String msg) {
        Log.i(TAG, "onCIInited slot = " + slot);
        Event evt = new Event(Event.EVENT_CI_INITIALIZED);
        evt.slot = slot;
        evt.msg = msg;
        onEvent(evt);
    }

    public void onCIRemoved(int slot) {
        Log.i(TAG, "onCIRemoved slot = " + slot);
        Event evt = new Event(Event.EVENT_CI_REMOVED);
        evt.slot = slot;
        evt.msg = "EVENT_CI_REMOVED";
        onEvent(evt);
    }

    public void onAPPINFO(int slot, String info) {
        Log.i(TAG, "DVBCiCtrl onAPPINFO slot = " + slot + " info = " + info);
        Event evt = new Event(Event.EVENT_CI_APPINFO);
        evt.slot = slot;
        evt.msg = info;
        onEvent(evt);
    }

    public void onMMI_CLOSE(int slot) {
        Event evt = new Event(Event.EVENT_CI_MMI_CLOSE);
        evt.msg = "EVENT_MMI_CLOSE";
        evt.slot = slot;
        onEvent(evt);
    }

    /**
     * Reuses the EVENT_CI_REMOVED type. A listener can tell this case apart from onCIRemoved only
     * by msg being "EVENT_CI_MMI_REMOVED".
     */
    public void onMMI_REMOVED(int slot) {
        Log.i(TAG, "DVBCiCtrl onMMI_REMOVED slot = " + slot);
        Event evt = new Event(Event.EVENT_CI_REMOVED);
        evt.slot = slot;
        evt.msg = "EVENT_CI_MMI_REMOVED";
        onEvent(evt);
    }

    /**
     * bindflag and lens are copied unchanged into bind_flag and answer_length. Nothing here checks
     * their range.
     */
    public void onMMI_ENQ(int slot, int bindflag, int lens, String info) {
        Log.i(TAG, "DVBCiCtrl onMMI_ENQ slot = " + slot + " info = " + info);
        Event evt = new Event(Event.EVENT_CI_MMI_ENQ);
        evt.slot = slot;
        evt.bind_flag = bindflag;
        evt.answer_length = lens;
        evt.msg = info;
        onEvent(evt);
    }

    /**
     * The array reference is stored, not copied, so later changes by the caller show up in the
     * event.
     */
    public void onMMI_MENU(int slot, String[] info) {
        Log.i(TAG, "DVBCiCtrl onMMI_MENU slot = " + slot);
        Event evt = new Event(Event.EVENT_CI_MMI_MENU);
        evt.slot = slot;
        evt.msg = "EVENT_CI_MMI_MENU";
        evt.contents = info;
        onEvent(evt);
    }

    public void onMMI_LIST(int slot, String[] info) {
        Log.i(TAG, "DVBCiCtrl onMMI_LIST slot = " + slot);
        Event evt = new Event(Event.EVENT_CI_MMI_LIST);
        evt.slot = slot;
        evt.msg = "EVENT_CI_MMI_LIST";
        evt.contents = info;
        onEvent(evt);
    }

    /**
     * Empty here, so events built by the on* methods go nowhere unless a subclass overrides this
     * method. It runs on whichever thread called the on* method.
     */
    public void onEvent(Event evt) {
    }

    /**
     * The bytes go to native code exactly as given, with no null or length check on the Java side.
     */
    public void sendPMT(byte[] cmd) {
        Log.i(TAG, "DVBCiCtrl sendPMT");
        native_ci_send_pmt(cmd);
    }

    public void input_menu(int slot, String cmd) {
        Log.i(TAG, "DVBCiCtrl input_menu slot = " + slot + " cmd = " + cmd);
        native_ci_input_menu(slot, cmd);
    }

    public void input_enq(int slot, String cmd) {
        Log.i(TAG, "DVBCiCtrl input_enq slot = " + slot + " cmd = " + cmd);
        native_ci_input_enq(slot, cmd);
    }

    public void closeMenu(int slot) {
        Log.i(TAG, "DVBCiCtrl closeMenu slot = " + slot);
        native_ci_leave(slot);
    }

    public void enterMenu(int slot) {
        Log.i(TAG, "DVBCiCtrl enterMenu slot = " + slot);
        native_ci_run(slot);
    }

    /**
     * The version getters return the native strings as they come. getGitBuildNameInfo has no
     * counterpart in ICIService.
     */
    public String getGitVerInfo() {
        return native_ci_get_git_ver_info();
    }

    public String getGitChanedTime() {
        return native_ci_get_git_last_chaned_time_info();
    }

    public String getGitBuildTimeInfo() {
        return native_ci_get_build_time_info();
    }

    public String getGitBuildNameInfo() {
        return native_ci_get_build_name_info();
    }

    /**
     * Only the Java signatures appear here. Each native method must be bound to a function in the
     * loaded library before it is called.
     */
    private native void native_ci_create(int fend_dev, int dmx_dev, int slots);

    private native void native_ci_destroy();

    private native void native_ci_send_pmt(byte[] cmd);

    private native void native_ci_input_menu(int slot, String cmd);

    private native void native_ci_input_enq(int slot, String cmd);

    private native void native_ci_leave(int slot);

    private native void native_ci_run(int slot);

    private native String native_ci_get_git_ver_info();

    private native String native_ci_get_git_last_chaned_time_info();

    private native String native_ci_get_build_time_info();

    private native String native_ci_get_build_name_info();

    private native void native_ci_start_service(int srvid, int vid, int aid, int pcrid, int pmtid);

    private native void native_ci_stop_service(int srvid);

    private native void native_ci_set_passthrough_cam(int slot_a_src, int slot_b_src);

    private native void native_ci_setsource(int fendDevId, int dmxDevId, int mSlots);

    /**
     * Passes the current fendDevId as the first native argument and index as the second, so an
     * earlier setSource changes what this call sends.
     */
    public void setPassthroughCAM(int index) {
        Log.i(TAG, "DVBCiCtrl setPassthroughCAM slot = " + index);
        native_ci_set_passthrough_cam(fendDevId, index);
    }

    /**
     * The fields are updated before the native call, so later open and setPassthroughCAM calls
     * reuse these ids even if the native call throws.
     */
    public void setSource(int fend_dev, int dmx_dev) {
        fendDevId = fend_dev;
        dmxDevId = dmx_dev;
        Log.i(TAG, "DVBCiCtrl setSource fendDevId = " + fendDevId + " dmxDevId = " + dmxDevId);
        native_ci_setsource(fendDevId, dmxDevId, mSlots);
    }

    /**
     * The ids reach native code in the order service, video, audio, PCR, PMT, with no checks in
     * Java.
     */
    public void startService(int service_id, int video_id, int audio_id, int pcr_id, int pmt_id) {
        Log.i(TAG, "DVBCiCtrl startService: " + service_id + "," + video_id + "," + audio_id + "," + pcr_id + "," + pmt_id);
        native_ci_start_service(service_id, video_id, audio_id, pcr_id, pmt_id);
    }

    public void stopService(int service_id) {
        Log.i(TAG, "DVBCiCtrl stopService service_id = " + service_id);
        native_ci_stop_service(service_id);
    }

    static {
        // Runs once when the class is initialised, before any native method can be reached. If the
        // library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("jniciplusctrl");
    }
}
