/*
 * Keeps one shared state for which HDMI source should be shown, stores it in files under /tmp/run,
 * and brings the screen in line with it on a private worker thread. The source is the internal
 * board (with or without ATV) or one of two external inputs. Static entry points forward to a
 * singleton made by initialize, and do nothing or return null before that. State changes schedule
 * a debounced doSynchState, which launches HdmiInputActivity with a fresh record id and waits for
 * the activity to call connect with that id. A stack of CallbackRecords tracks clients, and its
 * head is the active one.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.Logger;

import java.lang.reflect.Method;
import java.util.LinkedList;

public class HdmiInputManager {
    public static final String CURRENT_EXTERNAL_INPUT_PATH = "/tmp/run/nuvoton_current_external_input.txt";
    public static final String INTERNAL_IS_ATV_PATH        = "/tmp/run/nuvoton_internal_is_atv.txt";

    public static final String EXTERNAL_INPUT_EXTERNAL1    = "external1";
    public static final String EXTERNAL_INPUT_EXTERNAL2    = "external2";
    public static final String EXTERNAL_INPUT_INTERNAL     = "internal";

    public static final int READ_TIMEOUT_MS                    = 1000;
    public static final int CONNECT_TIMEOUT_MS                 = 1000;
    public static final int LAUNCH_HDMI_INPUT_ACTIVITY_TIMEOUS_MS  = 4000;
    private static final String SYS_INPUT_VOLUME_KEYS_TO_APP_REQUEST_PROPERTY_NAME = "sys.input.volume_keys.to_app.request";

    /**
     * Fields are first set opposite to the intended start state, so the two setters below see a
     * change and write both files: input "internal" and ATV flag "0". The worker handler must
     * exist before syncStateLater, which posts to it. The first sync then finds internal without
     * ATV and switches to the main input.
     */
    private HdmiInputManager(Context context) {
        if (logger == null)
            logger = new Logger(TAG, "/tmp/run/hdmi_input_manager.log", 100*1024);

        this.context = context;
        this.loadConfig();

        this.currentExternalInput = null;
        this.internalIsAtv = true;
        this.disableAtvControl = false;

        this._setCurrentExternalInput(EXTERNAL_INPUT_INTERNAL);
        this._setInternalIsAtv(false);

        workerThread = new HandlerThread("HdmiInputManager");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        syncStateLater();
        AndroidJavaUtils.setProp(SYS_INPUT_VOLUME_KEYS_TO_APP_REQUEST_PROPERTY_NAME, "false");
    }

    /**
     * Clears the static hasAtv flag. After that, doConnect rejects the internal input and
     * doSetMainStateForAtv does nothing.
     */
    private void loadConfig() {
        hasAtv = false;
    }

    static HdmiInputManager instance;
    static Class<?> hdmiInputActivityClass = null;
    /**
     * When true, external2 is not accepted as an input id, and setNuvotonInput routes the ATV
     * input to the external2 port.
     */
    static boolean atvIsOnExternal2;
    static boolean hasAtv = true;

    static public boolean isEnabled() {
        return false;
    }

    /**
     * The class-level lock makes concurrent first calls build one instance; later calls keep the
     * first context.
     */
    static public void initialize(Context context) {
        synchronized(HdmiInputManager.class) {
            if (instance == null)
                instance = new HdmiInputManager(context);
        }
    }

    /**
     * Creates the singleton only when isEnabled allows it, and returns whether an instance exists
     * afterwards.
     */
    static public boolean createIfNeeded(Context context) {
        if (!isEnabled())
            return false;
        initialize(context);
        return instance != null;
    }

    /**
     * Returns the client id to use, or null when there is no instance or doConnect refuses the
     * request.
     */
    static public String connect(String id, String inputId, Callback callback) {
        if (instance == null)
            return null;
        return instance.doConnect(id, inputId, callback);
    }

    static public void disconnect(String id) {
        if (instance == null)
            return;
        instance.doDisconnect(id);
    }

    static public void switchInput(String id) {
        if (instance == null)
            return;
        instance.doSwitchInput(id);
    }

    static public void switchToMain(String id) {
        if (instance == null)
            return;
        instance.doSwitchToMain(id);
    }

    static public void setExternalInput(String inputId) {
        if (instance == null)
            return;
        instance.doSetExternalInput(inputId);
    }

    static public void setInternalIsAtv(boolean isAtv) {
        if (instance == null)
            return;
        instance.doSetInternalIsAtv(isAtv);
    }

    static public void setDisableAtvControl(boolean disableAtvController) {
        if (instance == null)
            return;
        instance.doSetDisableAtvControl(disableAtvController);
    }

    static public void toggleExternalInput() {
        if (instance == null)
            return;
        instance.doToggleExternalInput();
    }

    /**
     * currentExternalInput holds one of the three shared constants and is compared by identity;
     * disableAtvControl makes setInternalIsAtv requests be dropped.
     */
    String currentExternalInput;
    boolean internalIsAtv;
    boolean disableAtvControl;

    static private String TAG = "galdato.bg.HdmiInputManager";
    static private Logger logger;
    /**
     * Falls back to logcat until the constructor has created the file logger.
     */
    static private void info(String format, Object...args) {
        if (logger != null)
            logger.info(format, args);
        else
            Log.i(TAG, String.format(format, args));
    }

    /**
     * Sets the volume-key property to "true" for any input other than main, and to "false" for
     * main.
     */
    private void nuvotonManagerSetInput(String who, int nuvotonInput) {
        info("%s: set nuvoton input %d", who, nuvotonInput);
        NuvotonManager.setInput(nuvotonInput);

        AndroidJavaUtils.setProp(SYS_INPUT_VOLUME_KEYS_TO_APP_REQUEST_PROPERTY_NAME, (nuvotonInput == NuvotonManager.NUVOTON_INPUT_ID_MAIN) ? "false" : "true");
    }

    /**
     * Identity comparison works because the id is first normalised to a shared constant; the file
     * is written only on a change.
     */
    private void _setCurrentExternalInput(String inputId) {
        inputId = getInputId(inputId);
        if (this.currentExternalInput != inputId) {
            this.currentExternalInput = inputId;
            FS.writeTextFileUsingTmp(CURRENT_EXTERNAL_INPUT_PATH, this.currentExternalInput + "\n", true);
        }
    }

    private void _setInternalIsAtv(boolean isAtv) {
        if (this.internalIsAtv != isAtv) {
            this.internalIsAtv = isAtv;
            // Written only when the value changes, so repeated calls with the same value do no
            // file I/O.
            FS.writeTextFileUsingTmp(INTERNAL_IS_ATV_PATH, isAtv ? "1" : "0\n", true);
        }
    }

    /**
     * Only ids that getInputId recognises are accepted. An unchanged input is ignored; otherwise
     * the new input is stored and a sync is scheduled to follow it.
     */
    private synchronized void doSetExternalInput(String inputId) {
        info("doSetExternalInput: '%s'", inputId);
        String inputIdTmp = inputId;
        inputId = getInputId(inputId);
        if (inputId == null) {
            info("doSetExternalInput failed: invalid inputId '%s'", inputIdTmp);
            return;
        }
        if (inputId == this.currentExternalInput) {
            info("doSetExternalInput: '%s' already done", inputId);
            return;
        }
        this._setCurrentExternalInput(inputId);
        this.syncStateLater();
        return;
    }

    private synchronized void doSetInternalIsAtv(boolean isAtv) {
        info("doSetInternalIsAtv: '%b'", isAtv);
        // While control is disabled, requests are dropped, not queued, so nothing is applied when
        // control is turned back on.
        if (this.disableAtvControl) {
            info("doSetInternalIsAtv: disabled");
            return;
        }
        if (this.internalIsAtv == isAtv) {
            info("doSetInternalIsAtv: '%b' already done", isAtv);
            return;
        }
        this._setInternalIsAtv(isAtv);
        this.syncStateLater();
        return;
    }

    private synchronized void doSetDisableAtvControl(boolean disableAtvControl) {
        info("doSetDisableAtvControl: '%b'", disableAtvControl);
        this.disableAtvControl = disableAtvControl;
    }

    /**
     * Cycles internal, then external1, then external2, then back to internal. When
     * atvIsOnExternal2 is set, external1 goes straight to internal, and any other value also goes
     * to internal. The ATV flag is kept as it was.
     */
    private synchronized void doToggleExternalInput() {
        info("handleToggleExternalInput");
        boolean atvIsEnabled = this.internalIsAtv;
        String inputId = EXTERNAL_INPUT_INTERNAL.equals(this.currentExternalInput) ?
            EXTERNAL_INPUT_EXTERNAL1 :
            ((!atvIsOnExternal2 && EXTERNAL_INPUT_EXTERNAL1.equals(this.currentExternalInput)) ?
                EXTERNAL_INPUT_EXTERNAL2 :
                EXTERNAL_INPUT_INTERNAL
            );
        this._setCurrentExternalInput(inputId);
        this._setInternalIsAtv(atvIsEnabled);
        this.syncStateLater();
        return;
    }

    /**
     * Unknown ids are ignored. The record is removed either way, but only the active head, as
     * top() reports it before removal, resets to the main input. A record already marked doFinish
     * counts as inactive.
     */
    private synchronized void doDisconnect(String id) {
        info("doDisconnect: '%s'", id);
        CallbackRecord record = getCallbackRecord(id);
        if (record == null)
            return;
        CallbackRecord top = top();
        callbacks.remove(record);
        if (top != record) {
            info("doDisonnect: '%s:%s' inactive client disconnected, ignored",
                record.id, record.inputId);
            return;
        }
        info("doDisconnect: '%s' back to main", id);
        this._setCurrentExternalInput(EXTERNAL_INPUT_INTERNAL);
        this._setInternalIsAtv(false);
        this.nuvotonManagerSetInput("doDisconnect", NuvotonManager.NUVOTON_INPUT_ID_MAIN);
        AtvManager.atvBackToMain();
    }

    /**
     * Only the active client may switch. The hardware input follows the current state at once, and
     * a sync is also scheduled to reconcile the activity.
     */
    private synchronized void doSwitchInput(String id) {
        info("doSwitchInput: '%s'", id);
        CallbackRecord top = top();
        if (top == null || !top.id.equals(id)) {
            info("doSwitchInput: '%s' too late", id);
            return;
        }
        this.syncStateLater();
        this.setNuvotonInput("doSwitchInput");
    }

    /**
     * Marks the active record, so the next sync finds internal without ATV and calls doBackToMain,
     * which keeps this record and sets the ATV flag true. The sync is posted before the state
     * changes, but it runs on the worker after 200 ms and needs this object's lock, so it sees the
     * new state.
     */
    private synchronized void doSwitchToMain(String id) {
        info("doSwitchToMain: '%s'", id);
        CallbackRecord top = top();
        if (top == null || !top.id.equals(id)) {
            info("doSwitchToMain: '%s' too late", id);
            return;
        }
        top.setSwitchingToMain(true);
        this.syncStateLater();
        this._setCurrentExternalInput(EXTERNAL_INPUT_INTERNAL);
        this._setInternalIsAtv(false);
        this.nuvotonManagerSetInput("doSwitchToMain", NuvotonManager.NUVOTON_INPUT_ID_MAIN);
        AtvManager.atvBackToMain();
    }

    static public interface Callback {
        public void finish();
    }

    /**
     * One client: its id, its normalised input id, and the callback that tells it to finish (null
     * until the activity connects). It also holds doFinish once queued for finishing, the uptime
     * deadline for the activity to connect, and the doSwitchToMain mark.
     */
    public static class CallbackRecord {
        String id;
        String inputId;
        Callback callback;
        boolean doFinish;
        long timeoutMs;
        boolean switchingToMain;

        public CallbackRecord(String id, String inputId, Callback callback) {
            this.id = id;
            this.inputId = inputId;
            this.callback = callback;
            this.timeoutMs = 0;
            this.doFinish = false;
            this.switchingToMain = false;
        }

        public boolean getSwitchingToMain() {
            return switchingToMain;
        }

        public void setSwitchingToMain(boolean switchingToMain) {
            this.switchingToMain = switchingToMain;
        }
    }

    // Returns the shared constant, so input ids can be compared by identity
    static public String getInputId(String inputId) {
        // A null or unknown id yields null; external2 counts as unknown while atvIsOnExternal2 is
        // set.
        if (EXTERNAL_INPUT_INTERNAL.equals(inputId))
            return EXTERNAL_INPUT_INTERNAL;
        if (EXTERNAL_INPUT_EXTERNAL1.equals(inputId))
            return EXTERNAL_INPUT_EXTERNAL1;
        if (!atvIsOnExternal2 && EXTERNAL_INPUT_EXTERNAL2.equals(inputId))
            return EXTERNAL_INPUT_EXTERNAL2;
        return null;
    }

    /**
     * Like getInputId, but maps null or unknown ids to "internal".
     */
    static public String getSafeInputId(String inputId) {
        inputId = getInputId(inputId);
        return inputId != null ? inputId : "internal";
    }

    long lastId = 0;
    /**
     * The counter is printed in at least eight lowercase hex digits; e.g. 1 gives "00000001" and
     * 255 gives "000000ff". The callers in this class hold the instance lock.
     */
    public String getNextId() {
        return String.format("%08x", ++lastId);
    }

    /**
     * New records are added at the head, so the first element is the active client. Records marked
     * doFinish stay here until the worker removes them.
     */
    LinkedList<CallbackRecord> callbacks = new LinkedList<CallbackRecord>();
    HandlerThread workerThread;
    Handler workerHandler;

    /**
     * Returns null both for an empty list and for a head marked doFinish, so no client counts as
     * active while a finished one waits for its callback.
     */
    public CallbackRecord top() {
        if (callbacks.isEmpty())
            return null;
        CallbackRecord res = callbacks.getFirst();
        return res.doFinish ? null : res;
    }

    String mainStateForAtv;

    /**
     * Passes a changed, non-null state to AtvHelper.setMainBoardState by reflection. The cached
     * value is updated before the call, so a failing call, whose error is swallowed, is not
     * retried for the same state.
     */
    public void doSetMainStateForAtv(String mainStateForAtv) {
        if (mainStateForAtv != null && hasAtv) {
            if (!mainStateForAtv.equals(this.mainStateForAtv)) {
                this.mainStateForAtv = mainStateForAtv;
                info("doSetMainStateForAtv: %s", mainStateForAtv);
                try {
                    Class<?> atvHelperClass = Class.forName("com.galdato.shell.bg.atv.AtvHelper");
                    Method setMainBoardStateMethod = atvHelperClass.getMethod("setMainBoardState", String.class);
                    setMainBoardStateMethod.invoke(null, mainStateForAtv);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Used when the activity cannot be launched or does not connect in time: finishes the active
     * client and returns to the main input.
     */
    private void doFallbackToMain(String reason) {
        info("doFallbackToMain: %s", reason);
        this.finishCallbackRecord(top());
        this._setCurrentExternalInput(EXTERNAL_INPUT_INTERNAL);
        this._setInternalIsAtv(false);
        this.nuvotonManagerSetInput("doFallbackToMain", NuvotonManager.NUVOTON_INPUT_ID_MAIN);
        AtvManager.atvBackToMain();
    }

    /**
     * If the active client asked for main through doSwitchToMain, its mark is cleared, it stays,
     * and the ATV flag becomes true. Otherwise the active client is finished and the flag becomes
     * false. The hardware goes to main in both cases.
     */
    private void doBackToMain() {
        info("doBackToMain");
        boolean toAtv = false;
        CallbackRecord cb = top();
        if (cb != null && cb.getSwitchingToMain()) {
            cb.setSwitchingToMain(false);
            this._setCurrentExternalInput(EXTERNAL_INPUT_INTERNAL);
            toAtv = true;
        } else {
            this.finishCallbackRecord(top());
            this._setCurrentExternalInput(EXTERNAL_INPUT_INTERNAL);
        }
        this._setInternalIsAtv(toAtv);
        this.nuvotonManagerSetInput("doBackToMain", NuvotonManager.NUVOTON_INPUT_ID_MAIN);
        AtvManager.atvBackToMain();
    }

    /**
     * Removing before posting leaves at most one pending finish task, however many records are
     * marked.
     */
    private void finishCallbackRecord(CallbackRecord record) {
        if (record != null) {
            record.doFinish = true;
            workerHandler.removeCallbacks(finishCallback);
            workerHandler.post(finishCallback);
        }
    }

    private Runnable finishCallback = new Runnable() {
        @Override public void run() {
            doFinishCallback();
        }
    };

    /**
     * Returning right after remove avoids continuing to iterate a list that was just changed.
     */
    private synchronized CallbackRecord getToFinishCallbackRecord() {
        for (CallbackRecord i : callbacks) {
            if (i.doFinish) {
                callbacks.remove(i);
                return i;
            }
        }
        return null;
    }

    /**
     * Runs on the worker thread and calls the callback outside the lock, ignoring its exceptions.
     * It reposts itself after 100 ms to handle the next marked record and stops when none is left.
     * For example, three marked records are finished at about 0, 100 and 200 ms.
     */
    private void doFinishCallback() {
        CallbackRecord toFinish = getToFinishCallbackRecord();
        if (toFinish == null) {
            return;
        }
        if (toFinish.callback != null) {
            try {
                info("doFinishCallback: '%s:%s'", toFinish.id, toFinish.inputId);
                toFinish.callback.finish();
            } catch (Throwable e) {
                // ok
            }
        }

        workerHandler.removeCallbacks(finishCallback);
        workerHandler.postDelayed(finishCallback, 100);
    }

    /**
     * With a null id, a new client takes over: the current client is finished, a record is pushed,
     * and the state moves to its input. With an id, the caller is the activity returning the id
     * from its intent. It must still be the active record with the same input, or the record is
     * dropped and null returned. Attaching the callback stops the launch timeout from falling
     * back.
     */
    public synchronized String doConnect(String id, String inputId, Callback callback) {
        String inputIdTmp = inputId;
        inputId = getInputId(inputId);
        if (inputId == null) {
            info("connect failed: invalid inputId '%s:%s'", id, inputIdTmp);
            return null;
        }
        if (!hasAtv && inputId == EXTERNAL_INPUT_INTERNAL) {
            info("connect failed: atv not exist by config '%s:%s'", id, inputIdTmp);
            return null;
        }
        // The sync runs later on the worker, after this lock is released, so it sees the changes
        // below.
        this.syncStateLater();

        if (id == null) {
            id = getNextId();
            this.finishCallbackRecord(top());
            CallbackRecord top = new CallbackRecord(id, inputId, callback);
            callbacks.addFirst(top);
            String expectedCurrentExternalInputId = inputId;
            boolean expectedInternalIsAtv = this.internalIsAtv;
            // Internal is forced to ATV because the sync treats internal without ATV as a return
            // to main. External inputs keep the current flag.
            if (inputId == EXTERNAL_INPUT_INTERNAL) {
                expectedCurrentExternalInputId = EXTERNAL_INPUT_INTERNAL;
                expectedInternalIsAtv = true;
            }
            info("doConnect: '%s:%s' switching to %s %b", id, inputId,
                expectedCurrentExternalInputId, expectedInternalIsAtv);
            this._setCurrentExternalInput(expectedCurrentExternalInputId);
            this._setInternalIsAtv(expectedInternalIsAtv);
        } else {
            CallbackRecord record = getCallbackRecord(id);
            if (record == null || top() != record) {
                info("connect failed: too late for '%s:%s'", id, inputId);
                callbacks.remove(record);
                return null;
            }
            // Identity comparison works because both sides are normalised constants.
            if (record.inputId != inputId) {
                info("connect failed: unexpected input id '%s:%s'", id, inputId);
                callbacks.remove(record);
                return null;
            }
            record.callback = callback;
        }
        if (EXTERNAL_INPUT_INTERNAL == inputId)
            AtvManager.atvSetTransitionToAtv();
        return id;
    }

    private Runnable syncStateLater = new Runnable() {
        @Override public void run() {
            doSynchState();
        }
    };

    Context context;

    /**
     * Each call cancels the pending sync and reposts it, so a burst of changes gives one sync 200
     * ms after the last call.
     */
    private void syncStateLater() {
        workerHandler.removeCallbacks(syncStateLater);
        workerHandler.postDelayed(syncStateLater, 200);
    }

    private synchronized CallbackRecord getCallbackRecord(String id) {
        for (CallbackRecord i : callbacks) {
            if (i.id.equals(id))
                return i;
        }
        return null;
    }

    /**
     * The class is looked up once and cached in the static field; if it is missing, this is logged
     * and null is returned.
     */
    private Class<?> getHdmiInputActivityClass() {
        if (hdmiInputActivityClass != null)
            return hdmiInputActivityClass;
        try {
            hdmiInputActivityClass = Class.forName("com.galdato.shell.HdmiInputActivity");
            return hdmiInputActivityClass;
        } catch (Throwable e) {
            info("internal error: HdmiInputActivity class not found");
            return null;
        }
    }

    /**
     * Maps the state to a hardware input, using the external2 port for ATV when atvIsOnExternal2
     * is set. ATV is made active only for internal with ATV.
     */
    private void setNuvotonInput(String who) {
        int nuvotonInput = NuvotonManager.getNuvotonInput(this.currentExternalInput, this.internalIsAtv);
        if (nuvotonInput == NuvotonManager.NUVOTON_INPUT_ID_ATV && atvIsOnExternal2)
            nuvotonInput = NuvotonManager.NUVOTON_INPUT_ID_EXTERNAL2;
        info("%s: set nuvoton input %d", who, nuvotonInput);
        this.nuvotonManagerSetInput(who, nuvotonInput);
        if (EXTERNAL_INPUT_INTERNAL.equals(this.currentExternalInput) && this.internalIsAtv)
            AtvManager.atvSetActive();
        else
            AtvManager.atvBackToMain();
    }

    /**
     * Internal without ATV means the main board, which needs no activity. If the active record
     * already shows the current input, only its launch deadline is checked. Otherwise the old
     * client is finished and HdmiInputActivity is launched.
     */
    private synchronized void doSynchStateInternal() {
        if (this.currentExternalInput == EXTERNAL_INPUT_INTERNAL && !this.internalIsAtv) {
            this.doBackToMain();
            return;
        }
        CallbackRecord top = top();
        if (top != null) {
            // A record whose callback is set has connected, so nothing more is done.
            if (this.currentExternalInput == top.inputId) {
                // The activity has not connected before its launch deadline
                if (top.callback == null && top.timeoutMs < SystemClock.uptimeMillis())
                    this.doFallbackToMain("timeout to start HdmiInputActivity");
                else if (top.callback == null)
                    workerHandler.postAtTime(syncStateLater, top.timeoutMs + 1);
                return;
            }
            // The active client shows a different input; it is finished here and replaced below.
            this.finishCallbackRecord(top);
        }

        info("doSynchState: start activity");

        top = new CallbackRecord(getNextId(), this.currentExternalInput, null);
        callbacks.addFirst(top);
        // Example: at uptime 10000 ms the activity must connect by 14000, and a recheck is queued
        // for 14001.
        top.timeoutMs = SystemClock.uptimeMillis() + LAUNCH_HDMI_INPUT_ACTIVITY_TIMEOUS_MS;

        Intent i = new Intent();
        i.setClass(context, getHdmiInputActivityClass());
        i.putExtra("hdmi_input_manager_id", top.id);
        // The activity learns its target from the extras: a boolean "atv" for internal, otherwise
        // "input_id" with the external id.
        if (this.currentExternalInput == EXTERNAL_INPUT_INTERNAL)
            i.putExtra("atv", true);
        else
            i.putExtra("input_id", this.currentExternalInput);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
            // Check again just after the deadline in case the activity never connects.
            workerHandler.postAtTime(syncStateLater, top.timeoutMs + 1);
        } catch (Throwable e) {
            // A failed launch finishes the record just pushed and returns to main.
            this.doFallbackToMain("cannot launch HdmiInputActivity");
            return;
        }
    }

    /**
     * Body of the posted sync task; the lock is reentrant, so the internal call keeps holding it.
     */
    private synchronized void doSynchState() {
        info("doSynchState+");
        this.doSynchStateInternal();
        info("doSynchState-");
    }
}
