/*
 * Forwards Android key events to an external host over TCP, or, on the main host, turns them into
 * IR blaster codes written to a sysfs file when the host is unreachable or the input fallback mode
 * is active. initialize reads the host name from /config/ext_host, creates the single instance and
 * starts a daemon thread running doRun. That thread connects to port 61999, exchanges a hello that
 * yields the server Version, then sends queued events one by one or pings when idle. Callers
 * enqueue through dispatchKeyEvent into a bounded list guarded by its own monitor, while
 * connection state and the listener are guarded by the instance monitor. Any failure drops the
 * connection, clears the queue, tells the listener null and retries.
 */
package com.galdato.shell;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import androidx.core.app.OutlinedHelpers;

import com.galdato.ieventd.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Only one instance exists, held in the static instance field; the static entry points do nothing
 * until initialize has created it.
 */
public class ExtHostEventDispatcher {
    public interface Listener {
        /**
         * Receives the server Version after a successful hello and null after a disconnect; it
         * runs on the worker thread, and notifyListener catches and logs anything it throws.
         */
        void onSetConnected(Version version);
    }

    /**
     * Links an Android key code to an IR blaster code; a repeatable item is sent on every
     * ACTION_DOWN, initial and auto-repeat, and any other item once on ACTION_UP.
     */
    public static class KeyItem {
        private int keyCode;
        private int nesCode;
        private boolean repeatable;

        public KeyItem(int keyCode, int nesCode) {
            this(keyCode, nesCode, false);
        }

        public KeyItem(int keyCode, int nesCode, boolean repeatable) {
            this.keyCode = keyCode;
            this.nesCode = nesCode;
            this.repeatable = repeatable;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public int getNesCode() {
            return nesCode;
        }

        public boolean isRepeatable() {
            return repeatable;
        }
    }

    /**
     * Describes a server build; a default instance reads 1.0.0 with kind -1, and equals and
     * hashCode cover all six fields.
     */
    public static class Version {
        public int major = 1;
        public int minor = 0;
        public int patch = 0;
        public int kind = -1; // -1/unknown: no details;
        public int cksum = 0;
        public int size = 0;

        public Version() {
        }

        public Version(Version other) {
            this.major = other.major;
            this.minor = other.minor;
            this.patch = other.patch;
            this.kind = other.kind;
            this.cksum = other.cksum;
            this.size = other.size;
        }

        /**
         * Reads "kind major.minor.patch [cksum size]", where kind must be 0 or 1 and kind 0 also
         * needs cksum and size; for example "0 2.1.4 4294967295 512" gives version 2.1.4, cksum
         * -1, size 512. A wrong shape returns null, and bad numbers throw.
         */
        private static Version doParseString(String s) {
            Version v = null;
            // E.g. '1 1.2.3 8442298 17193'

            String[] parts = s.split(" ");
            if ((parts != null) && (parts.length >= 2)) {
                int kind = Integer.parseInt(parts[0]);
                if ((kind >= 0) && (kind <= 1)) {
                    // Kind 1 needs only two fields and ignores any extra ones, as in the example
                    // below, while kind 0 needs four.
                    if ((kind != 0) || (parts.length >= 4)) {
                        String[] versionParts = parts[1].trim().split("\\.");
                        if ((versionParts != null) && (versionParts.length >= 3)) {

                            v = new Version();
                            v.kind = kind;
                            v.major = Integer.parseInt(versionParts[0]);
                            v.minor = Integer.parseInt(versionParts[1]);
                            v.patch = Integer.parseInt(versionParts[2]);

                            if (kind == 0) {
                                // Parsed as a long so unsigned 32-bit values above
                                // Integer.MAX_VALUE are accepted; the cast keeps the low 32 bits,
                                // and toString prints them back unsigned.
                                v.cksum = (int) Long.parseLong(parts[2]);
                                v.size = Integer.parseInt(parts[3]);
                            }
                        }
                    }
                }
            }

            return v;
        }

        /**
         * Logs and returns null both for a malformed string and for any exception from parsing,
         * including a null input.
         */
        public static Version parseString(String s) {
            Version v = null;
            try {
                v = doParseString(s);
            } catch (Throwable ex) {
                info("Version.parseString: invalid input helper version '%s': %s", s, ex);
                return null;
            }

            if (v == null) {
                info("Version.parseString: invalid input helper version '%s'", s);
            }

            return v;
        }

        @Override
        public boolean equals(Object other) {
            boolean equal = (other != null) &&
                            (other == this || (other instanceof Version));
            if (equal) {
                Version rhs = (Version) other;
                equal = (major == rhs.major) &&
                        (minor == rhs.minor) &&
                        (patch == rhs.patch) &&
                        (kind == rhs.kind) &&
                        (cksum == rhs.cksum) &&
                        (size == rhs.size);
            }

            return equal;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[] { major, minor, patch, kind, cksum, size });
        }

        /**
         * Needs the same major and minor, and this patch no higher than maxPatch.
         */
        public boolean isCompatible(int otherMajor, int otherMinor, int maxPatch) {
            return (major == otherMajor) &&
                   (minor == otherMinor) &&
                   (patch <= maxPatch);
        }

        /**
         * Checksum and size are compared only when both sides are kind 0; then this patch must not
         * exceed the other's, so 1.2.3 is compatible with 1.2.5 but not the other way round. A
         * null argument gives false without reaching other.major, because the && stops first.
         */
        public boolean isCompatible(Version other) {
            boolean result = other != null;
            if (result) {
                if ((kind == 0) && (other.kind == 0)) {
                    result = (cksum == other.cksum) && (size == other.size);
                }
            }

            return result && isCompatible(other.major, other.minor, other.patch);
        }

        @Override
        public String toString() {
            StringBuffer b = new StringBuffer();
            // Writes the layout parseString reads, so a kind 0 version round-trips, e.g. cksum -1
            // and size 10 become "0 1.2.3 4294967295 10".
            b.append(String.format("%d %d.%d.%d", kind, major, minor, patch));
            if (kind == 0) {
                b.append(String.format(" %d %d", cksum & 0xFFFFFFFFL, size));
            }
            return b.toString();
        }
    }

    static final String TAG = "ExtHostEventDispatcher";
    /**
     * Cap on queued events; beyond it new events are dropped.
     */
    static final int MAX_EVENTS_QUEUE_SIZE = 100;
    static final int SOCKET_CONNECT_TIMEOUT_MS = 4_000;
    /**
     * Both the shortest interval between connect attempts and the idle wait before a ping.
     */
    static final int SOCKET_CONNECT_DELAY_MS = 500;
    private static final String IRBLASTER_PATH = "/sys/devices/virtual/irblaster/irblaster0/send_key";

    /**
     * Volatile so threads calling the static dispatch methods see the instance once initialize has
     * published it.
     */
    static volatile ExtHostEventDispatcher instance;
    /**
     * Null means the config has not been read yet, and empty means no external host is configured,
     * which leaves the dispatcher disabled.
     */
    static String host;
    static FSFile activeFlagFile;
    Listener listener = null;
    Context context;
    boolean mainHost;
    int port;
    Thread runThread = null;

    /**
     * Producers add through doDispatchKeyEvent and the worker in doRun removes; every access
     * synchronizes on this list.
     */
    LinkedList<KeyEvent> events = new LinkedList<KeyEvent>();
    boolean testInputFallbackModeEnabled = false;
    /**
     * One-entry cache for mapKeyCode.
     */
    KeyItem lastMappedItem = null;
    HashMap<Integer, KeyItem> keyMap;
    int irDeviceId = -1; // -1: undefined, -2: none, >= 0: use this id

    /**
     * connected and version change together and are read only through synchronized methods.
     */
    boolean connected = false;
    Version version = null;

    long errors = 0;

    /**
     * The enabled flag is read once at construction and only on the main host; this active flag is
     * checked again for every event.
     */
    public boolean checkTestInputFallbackModeActive() {
        return OutlinedHelpers.fileExists("/config/atv_input_fallback_active");
    }

    public boolean checkTestInputFallbackModeEnabled() {
        return OutlinedHelpers.fileExists("/config/atv_input_fallback_enabled");
    }

    /**
     * The incoming times are divided by 1,000,000, so they are taken as nanoseconds and turned
     * into the milliseconds KeyEvent keeps, e.g. 5,000,000,000 becomes 5000.
     */
    public static void dispatchKeyEvent(long downTime, long eventTime,
                                        int action, int code, int repeat, int metaState, int device,
                                        int scanCode, int flags, int source) {
        if (instance != null) {
            instance.doDispatchKeyEvent(new KeyEvent(downTime / 1_000_000, eventTime / 1_000_000, action, code, repeat, metaState,
                                                     device, scanCode, flags, source));
        }
    }

    public static void dispatchKeyEvent(KeyEvent e) {
        if (instance != null) {
            instance.doDispatchKeyEvent(e);
        }
    }

    /**
     * Null when no instance exists or when no connection is established.
     */
    public static Version getServerVersion() {
        if (instance == null) {
            return null;
        }

        return instance.doGetServerVersion();
    }

    /**
     * On a non-main host testInputFallbackModeEnabled stays false, so events are queued whenever
     * connected.
     */
    private ExtHostEventDispatcher(Context context, boolean isMainHost) {
        this.context = context;
        this.port = 61999;
        this.listener = null;
        this.mainHost = isMainHost;

        initKeyMap();

        if (isMainHost) {
            testInputFallbackModeEnabled = checkTestInputFallbackModeEnabled();
        }
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Synchronized on the class; the host file is read only on the first call, and later calls
     * reuse that result and never create a second instance.
     */
    synchronized public static void initialize(Context context, boolean isMainHost) {
        if (host == null) {
            host = "";

            FSFile f = new FSFile("/config/ext_host");
            if (f.exists()) {
                String s = FS.readTextFile("/config/ext_host", "");
                s = s.trim();
                if (!s.isEmpty()) {
                    host = s;
                }
            }
        }

        if (!host.isEmpty() && instance == null) {
            activeFlagFile = new FSFile("/tmp/ext_host_active");

            instance = new ExtHostEventDispatcher(context, isMainHost);
            info("using ext host: '%s'", host);
            instance.start();
        }
    }

    /**
     * activeFlagFile is assigned before instance, so it is non-null whenever instance is.
     */
    public static boolean isActive() {
        return (instance != null) && activeFlagFile.exists();
    }

    public static boolean isConnected() {
        return (instance != null) && instance.getConnected();
    }

    public static boolean isEnabled() {
        return instance != null;
    }

    public static void setListener(Listener listener) {
        if (instance != null) {
            instance.doSetListener(listener);
        }
    }

    public void addKeyItem(KeyItem item) {
        keyMap.put(item.getKeyCode(), item);
    }

    /**
     * Queues the event only when connected and the fallback mode is not active. Otherwise the
     * queue is cleared so older events are not sent after a reconnect, the main host sends the key
     * over IR, and other hosts drop it.
     */
    public void doDispatchKeyEvent(KeyEvent e) {
        boolean isConnected = getConnected();
        boolean eventsProvided = !testInputFallbackModeEnabled || !checkTestInputFallbackModeActive();

        if (!eventsProvided || !isConnected) {
            // fall back to IrBlaster control in the main host if server is not connected
            // or the input fallback mode is active
            synchronized (events) {
                events.clear();
            }

            if (mainHost) {
                doDispatchKeyEventUsingIrBlaster(e);
                return;
            }
        } else {
            synchronized (events) {
                if (events.size() < MAX_EVENTS_QUEUE_SIZE) {
                    events.add(e);
                    // Wakes the worker waiting in doRun, so the event goes out without waiting out
                    // the idle timeout.
                    events.notifyAll();
                } else {
                    info("event dropped: fixme queue overflow");
                }
            }
        }
    }

    /**
     * The do/while(false) block serves as a breakable block. When no IR device id is known
     * (negative), every event is ignored, as are events coming from the IR device itself.
     */
    public void doDispatchKeyEventUsingIrBlaster(KeyEvent e) {
        updateIrDeviceIdIfNeeded();

        do {
            if ((irDeviceId < 0) || (e.getDeviceId() == irDeviceId)) {
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    info("ignoring input event from IR %d %d '%s'", e.getKeyCode(), e.getScanCode(), e);
                }
                break;
            }

            KeyItem item = mapKeyCode(e.getKeyCode());
            if (item == null) {
                break;
            }

            // For example, holding DPAD_UP sends 0x15 on the first DOWN and on each auto-repeat
            // DOWN, while pressing ENTER sends 0x19 once, on release.
            if ((item.isRepeatable() && e.getAction() == KeyEvent.ACTION_DOWN) ||
                (!item.isRepeatable() && e.getAction() == KeyEvent.ACTION_UP)) {

                doWriteIrBlasterKey(item.getNesCode());
            }
        } while (false);
    }

    synchronized public Listener doGetListener() {
        return listener;
    }

    synchronized public Version doGetServerVersion() {
        return version;
    }

    /**
     * The outer loop never exits on its own; each pass is one connection attempt and its session.
     */
    public void doRun() {
        info("Starting: host='%s'", host);

        for (;;) {
            long startTime = SystemClock.uptimeMillis();
            // Stays true until connect succeeds, so the frequent failed attempts while the host is
            // unreachable are not logged.
            boolean tryConnect = true;

            try (
                    Socket s = new Socket()
            ) {
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(host, port), SOCKET_CONNECT_TIMEOUT_MS);

                info("connected: host='%s'", host);
                tryConnect = false;

                InputStream is = s.getInputStream();
                OutputStream os = s.getOutputStream();

                // A non-zero response value aborts the session through the catch below.
                Protocol.writeHellow(s, os);
                Protocol.Response r = Protocol.readResponse(s, is, 4, 8000);

                if (r.value != 0) {
                    throw new IOException(String.format("hellow err: %d", r.value));
                }

                // The payload starts with the API version; only with at least 7 ints (28 bytes) do
                // kind, major, minor, patch, cksum and size follow in native byte order, otherwise
                // v keeps its defaults.
                ByteBuffer serverInput = ByteBuffer.wrap(r.data).order(ByteOrder.nativeOrder());
                int serverApiVersion = serverInput.getInt();
                Version v = new Version();

                if (r.data.length >= 4 * 7) {
                    v.kind = serverInput.getInt();
                    v.major = serverInput.getInt();
                    v.minor = serverInput.getInt();
                    v.patch = serverInput.getInt();
                    v.cksum = serverInput.getInt(); // note: unsigned
                    v.size = serverInput.getInt();
                }

                // The state is set before notifying, so a listener that calls isConnected or
                // getServerVersion already sees the new session.
                setConnected(v);
                Listener lHellow = doGetListener();
                notifyListener(lHellow, v);

                info("server %s api: %d kind %d", host, serverApiVersion, v.kind);
                info("server %s version: %d.%d.%d", host, v.major, v.minor, v.patch);
                info("server %s cksum: %d %d", host, v.cksum & 0xFFFFFFFFL, v.size);

                for (;;) {
                    // A listener installed during the session gets the current version on the next
                    // pass, within about 500 ms.
                    Listener lEvent = doGetListener();
                    if (lHellow != lEvent) {
                        notifyListener(lEvent, v);
                        lHellow = lEvent;
                    }

                    KeyEvent e = null;
                    synchronized (events) {
                        if (events.isEmpty()) {
                            // Waits at most 500 ms; if the list is still empty afterwards,
                            // including after a spurious wake, the else branch pings, so an idle
                            // link is pinged about twice a second.
                            events.wait(SOCKET_CONNECT_DELAY_MS);
                        }
                        if (!events.isEmpty()) {
                            e = events.pollFirst();
                        }
                    }

                    if (e != null) {
                        info("dispatch: %s", e);

                        long st = SystemClock.uptimeMillis();
                        // event arrived
                        Protocol.writeEvent(s, os, e);
                        // The worker waits for each reply before taking the next event, so events
                        // go out one at a time in queue order, and a non-zero reply ends the
                        // session.
                        Protocol.Response re = Protocol.readResponse(s, is, 0);

                        if (re.value != 0) {
                            throw new IOException(String.format("event %s error %d", e, re.value));
                        }

                        long receivedTime = SystemClock.uptimeMillis();
                        long roundTripTime = receivedTime - st;
                        // Measured from the event's own uptime timestamp, so it includes the time
                        // spent in the queue.
                        long eventDelay = receivedTime - e.getEventTime();
                        info("roundtrip %d ms, eventDelay: %d ms", roundTripTime, eventDelay);
                    } else {
                        // time to ping?
                        Protocol.writePing(s, os);
                        Protocol.Response rp = Protocol.readResponse(s, is, 0);

                        if (rp.value != 0) {
                            throw new IOException(String.format("ping error %d", rp.value));
                        }
                    }
                }
            } catch (SocketTimeoutException ex) {
                if (!tryConnect) {
                    info("timeout: %s", ex.getMessage());
                }
            } catch (Throwable ex) {
                if (ex instanceof IOException) {
                    // socket related exception - can retry
                    // ignore exception on connect
                    if (!tryConnect) {
                        info("io error: %s %s", ex, ex.getMessage());
                    }
                } else {
                    // Non-IO failures, such as an interrupt during wait, are logged with their
                    // stack trace, but the loop still reconnects.
                    info("catched: %s %s", ex, Log.getStackTraceString(ex));
                }
            }

            // Every exit from the session ends up here: the state is reset, pending events are
            // discarded and the listener gets null.
            setDisconnected();

            synchronized (events) {
                events.clear();
            }

            notifyListener(doGetListener(), null);

            // Keeps attempts at least 500 ms apart: a try that began at 1000 ms and failed at 1200
            // ms sleeps 300 ms, and one that lasted longer does not sleep.
            long delay = SOCKET_CONNECT_DELAY_MS - (SystemClock.uptimeMillis() - startTime);
            if (delay >= 0) {
                try {
                    Thread.sleep(delay);
                } catch (Throwable t) {
                }
            }
        }
    }

    synchronized public void doSetListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Writes one hex line, the fixed 7788 followed by the code, e.g. "7788 19" for 0x19; any error
     * is only logged.
     */
    public void doWriteIrBlasterKey(int nesCode) {
        info("ir dispatch: %x %02x", 0x7788, nesCode);

        try (PrintWriter dst = new PrintWriter(IRBLASTER_PATH)) {
            dst.format("%x %x\n", 0x7788, nesCode);
            dst.flush();

            info("ir dispatched");
        } catch (Throwable ex) {
            info("IrBlaster error: %s", ex);
        }
    }

    synchronized public boolean getConnected() {
        return connected;
    }

    /**
     * DPAD_CENTER and ENTER share 0x19; the arrow and volume up/down keys are the only repeatable
     * items.
     */
    public void initKeyMap() {
        keyMap = new HashMap<Integer, KeyItem>();

        // key code to IrBlaster NES code mapping
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_1, 0x01));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_2, 0x02));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_3, 0x03));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_4, 0x04));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_5, 0x05));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_6, 0x06));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_7, 0x07));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_8, 0x08));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_9, 0x09));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_0, 0x0a));

        addKeyItem(new KeyItem(KeyEvent.KEYCODE_CAPTIONS, 0x58));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_INFO, 0x29));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_SEARCH, 0x46));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_SETTINGS, 0x0f));

        addKeyItem(new KeyItem(KeyEvent.KEYCODE_DPAD_UP, 0x15, true));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_DPAD_DOWN, 0x16, true));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_DPAD_LEFT, 0x17, true));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_DPAD_RIGHT, 0x18, true));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_DPAD_CENTER, 0x19));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_ENTER, 0x19));

        addKeyItem(new KeyItem(KeyEvent.KEYCODE_MOVE_HOME, 0x47));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_BACK, 0x48));

        addKeyItem(new KeyItem(KeyEvent.KEYCODE_POWER, 0x21));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_TV_INPUT, 0x60));

        addKeyItem(new KeyItem(KeyEvent.KEYCODE_VOLUME_MUTE, 0x25));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_VOLUME_UP, 0x23, true));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_VOLUME_DOWN, 0x24, true));

        addKeyItem(new KeyItem(KeyEvent.KEYCODE_CHANNEL_UP, 0x33));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_CHANNEL_DOWN, 0x34));

        addKeyItem(new KeyItem(KeyEvent.KEYCODE_PROG_RED, 0x4b));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_PROG_GREEN, 0x4a));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_PROG_YELLOW, 0x49));
        addKeyItem(new KeyItem(KeyEvent.KEYCODE_PROG_BLUE, 0x4c));
    }

    /**
     * Consecutive events with the same key code, such as a DOWN then its UP, skip the map lookup;
     * an unmapped code caches null and is looked up again on each call.
     */
    public KeyItem mapKeyCode(int keyCode) {
        KeyItem item = lastMappedItem;
        if ((item == null) || (item.getKeyCode() != keyCode)) {
            item = keyMap.get(keyCode);
            lastMappedItem = item;
        }
        return item;
    }

    public void notifyListener(Listener l, Version v) {
        if (l != null) {
            try {
                l.onSetConnected(v);
            } catch (Throwable ex) {
                info("notifyListener(): error: %s", ex);
            }
        }
    }

    /**
     * Passing null is equivalent to setDisconnected.
     */
    synchronized public void setConnected(Version v) {
        connected = v != null;
        version = v;
    }

    synchronized public void setDisconnected() {
        connected = false;
        version = null;
    }

    /**
     * Does nothing while a worker exists; if doRun ever returns or throws, runThread is cleared
     * under the instance monitor so start can launch a new one. The daemon flag keeps the thread
     * from holding the process open.
     */
    public void start() {
        if (runThread != null) {
            return;
        }

        runThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doRun();
                } catch (Throwable ign) {
                }

                synchronized (ExtHostEventDispatcher.this) {
                    runThread = null;
                }
            }
        });

        runThread.setDaemon(true);
        runThread.start();
    }

    /**
     * Sets -2 before searching, so a lookup that finds no device named "ir_keypad" or fails with
     * an exception leaves -2 and is never retried; the search runs at most once.
     */
    public void updateIrDeviceIdIfNeeded() {
        do {
            if (irDeviceId != -1) {
                break;
            }

            try {
                if (irDeviceId != -2) {
                    info("Looking for ir device id");
                }
                irDeviceId = -2;

                InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
                // Takes the first device whose name is exactly "ir_keypad".
                for (int id : im.getInputDeviceIds()) {
                    InputDevice id2 = im.getInputDevice(id);
                    if ("ir_keypad".equals(id2.getName())) {
                        irDeviceId = id;
                        info("Using ir device id: %d", irDeviceId);
                        break;
                    }
                }

                break;
            } catch (Throwable ex) {
                info("cannot obtain ir device id: %s", ex);
            }

            // can't handle IR events, sorry
            return;
        } while (false);
    }
}
