/*
 * Java bridge to a native common-interface library that is loaded when the class is first
 * initialized. Calls go down through the public methods to the private native methods, and the
 * native side reports back through the on… methods. Each of those builds an Event and hands it to
 * onEvent, which does nothing here, so a subclass must override it to receive anything. setSource
 * stores the frontend and demux IDs that open later passes to native_ci_create, so it should be
 * called first. native_handle is never assigned in Java, yet setSource and setPassthroughCAM
 * forward to native code only when it is nonzero.
 */
package com.eltavan.dvbmw;

import android.util.Log;

public class DVBCiCtrl {

    private static final String TAG = "DVBCiCtrl";

    /**
     * Slot bits are combined with OR, so mSlots starts as 1 | 2 = 3, meaning both slots, and is
     * sent unchanged to create and setsource.
     */
    private static final int SRC_SLOT_A = 1;
    private static final int SRC_SLOT_B = 2;

    private int mSlots = SRC_SLOT_A | SRC_SLOT_B;

    static {
        // Runs once at class initialization; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown and no instance can be made.
        System.loadLibrary("jnidvbcictrl");
    }

    private long native_handle;

    /**
     * Non-static inner class, so each Event is tied to the DVBCiCtrl instance that created it;
     * type holds one of the EVENT_CI_ codes below.
     */
    public class Event {
        public static final int EVENT_CI_APPINFO           = 0;
        public static final int EVENT_CI_CAINFO            = 1;
        public static final int EVENT_CI_MMI_CLOSE		   = 3;
        public static final int EVENT_CI_MMI_DISPLAY_CONTROL = 4;
        public static final int EVENT_CI_MMI_ENQ		   = 5;
        public static final int EVENT_CI_MMI_MENU 		   = 6;
        public static final int EVENT_CI_MMI_LIST 		   = 7;
        public static final int EVENT_CI_MMI_REMOVED       = 8;
        public Event(int type) {
            this.type = type;
        }

        public int type;
        public int slot;

        public String msg;

        /**
         * bind_flag and answer_length are filled only by onMMI_ENQ and stay 0 for every other
         * event type.
         */
        public int bind_flag;
        public int answer_length;

        /**
         * Set only for MENU and LIST events; the array reference from the native side is stored as
         * passed, not copied.
         */
        public String[] contents = null;
    }


    /**
     * Both IDs default to 0 until setSource is called, and open sends whatever values are stored
     * at that moment.
     */
    private int fendDevId;
    private int dmxDevId;

    /**
     * Every callback below ends here, on the thread that made the callback.
     */
    public void onEvent(Event ev) {

    }


    public void onAPPINFO(int slot, String info) {
        Log.i(TAG, "DVBCiCtrl" + " onAPPINFO slot = " + slot + " info = " + info);
        Event ev = new Event(Event.EVENT_CI_APPINFO);
        ev.slot = slot;
        ev.msg = info;
        onEvent(ev);
    }

    /**
     * No slot argument, so ev.slot keeps its default of 0; onMMI_DISPLAY_CONTROL behaves the same
     * way.
     */
    public void onCAINFO() {
        Event ev = new Event(Event.EVENT_CI_CAINFO);
        ev.msg = "EVENT_CI_CAINFO";
        onEvent(ev);
    }

    public void onMMI_CLOSE(int slot) {
        Event ev = new Event(Event.EVENT_CI_MMI_CLOSE);
        ev.msg = "EVENT_MMI_CLOSE";
        ev.slot = slot;
        onEvent(ev);
    }

    public void onMMI_DISPLAY_CONTROL() {
        Event ev = new Event(Event.EVENT_CI_MMI_DISPLAY_CONTROL);
        ev.msg = "EVENT_MMI_DISPLAY_CONTROL";
        onEvent(ev);
    }

    //called back when an ENQ Object is received from CAM.
    public void onMMI_ENQ(int slot, int bind_flag, int answer_length, String title) {
        Log.i(TAG, "DVBCiCtrl onMMI_ENQ slot = " + slot + " info = " + title);
        Event ev = new Event(Event.EVENT_CI_MMI_ENQ);
        ev.slot = slot;
        ev.bind_flag = bind_flag;
        ev.answer_length = answer_length;
        ev.msg = title;
        onEvent(ev);
    }

    //called back when a MENU Object is received from CAM.
    public void onMMI_MENU(int slot, String[] contents) {
        Log.i(TAG, "DVBCiCtrl onMMI_MENU slot = " + slot);
        Event ev = new Event(Event.EVENT_CI_MMI_MENU);
        ev.slot = slot;
        ev.msg = "EVENT_CI_MMI_MENU";
        ev.contents = contents;
        onEvent(ev);
    }

    //called back when a LIST Object is received from CAM.
    public void onMMI_LIST(int slot, String[] contents) {
        Log.i(TAG, "DVBCiCtrl onMMI_LIST slot = " + slot);
        Event ev = new Event(Event.EVENT_CI_MMI_LIST);
        ev.slot = slot;
        ev.msg = "EVENT_CI_MMI_LIST";
        ev.contents = contents;
        onEvent(ev);
    }

    public void onMMI_REMOVED(int slot) {
        Log.i(TAG, "DVBCiCtrl onMMI_REMOVED slot = " + slot);
        Event ev = new Event(Event.EVENT_CI_MMI_REMOVED);
        ev.slot = slot;
        ev.msg = "EVENT_CI_MMI_REMOVED";
        onEvent(ev);
    }

    /**
     * The slot passed here goes to native code alongside the mSlots mask; for example, after
     * setSource(0, 1), open(1) calls native_ci_create(0, 1, 3, 1).
     */
    public void open(int slot) {
        Log.i(TAG, "DVBCiCtrl open");
        native_ci_create(fendDevId, dmxDevId, mSlots, slot);
    }

    public void close() {
        Log.i(TAG, "DVBCiCtrl close");
        native_ci_destroy();
    }

    public void enterMenu(int slot) {
        Log.i(TAG, "DVBCiCtrl enterMenu slot = " + slot);
        native_ci_run(slot);
    }

    public void closeMenu(int slot) {
        Log.i(TAG, "DVBCiCtrl closeMenu slot = " + slot);
        native_ci_leave(slot);
    }

    /**
     * The IDs are stored in every case, but native code is told only when native_handle is
     * nonzero; otherwise the stored values take effect at the next open.
     */
    public void setSource(int fend, int dmx) {
        fendDevId = fend;
        dmxDevId = dmx;
        if (native_handle != 0) {
            native_ci_setsource(fendDevId, dmxDevId, mSlots);
        }
    }

    /**
     * When native_handle is 0 the value is dropped, not stored, so it has to be sent again once
     * the handle is set.
     */
    public void setPassthroughCAM(int value) {
        if (native_handle != 0) {
            native_ci_set_passthrough_cam(fendDevId, value);
        }
    }

    /**
     * Unlike setSource, this method and the ones below reach native code with no native_handle
     * check.
     */
    public void startService(int serviceIndex) {
        native_ci_start_service(serviceIndex);
    }

    public void stopService(int serviceIndex) {
        native_ci_stop_service(serviceIndex);
    }

    public void input(int slot, String info) {
        native_ci_input(slot, info);
    }

    /**
     * Native implementations come from the library loaded in the static block; calling one whose
     * symbol is missing throws UnsatisfiedLinkError.
     */
    private native void native_ci_create(int fend, int dmx, int slots, int slot);

    private native void native_ci_destroy();

    private native void native_ci_run(int slot);

    private native void native_ci_input(int slot, String info);

    private native void native_ci_leave(int slot);

    private native void native_ci_setsource(int fend, int dmx, int slots);

    private native void native_ci_set_passthrough_cam(int fend, int value);

    private native void native_ci_start_service(int serviceIndex);

    private native void native_ci_stop_service(int serviceIndex);
}
