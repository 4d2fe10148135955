/*
 * Frames messages for a socket link that carries Android key events, hellos and pings. Each
 * message is the MAGIC bytes, then the what, value and payload-length ints in the device's native
 * byte order, then the payload. genHeader builds an exactly sized buffer with the header filled
 * and the payload left to the caller, and the write helpers send that whole array. readRequest and
 * readResponse parse the same layout through safeRead, which bounds the whole read by one
 * shrinking timeout. A key event travels as a fixed 48-byte payload: serialize writes it and
 * Event.deserialize reads it back in the same field order.
 */
package com.galdato.ieventd;

import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Protocol {

    static public final int DEFAULT_PORT = 61999;
    static public final int WHAT_CMD_HELLOW = 0;
    static public final int WHAT_CMD_PING = 1;
    static public final int WHAT_CMD_EVENT = 2;
    /**
     * Same value as WHAT_CMD_HELLOW; readResponse rejects any response whose what differs from it.
     */
    static public final int WHAT_CMD_RES = 0;
    static public final byte[] MAGIC = "DUNE2341".getBytes();
    static public final int KEY_EVENT_TYPE = 1;
    /**
     * Also used as the payload read timeout in readRequest, not only for writes.
     */
    static public final int SOCKET_WRITE_DATA_TIMEOUT_MS = 100;
    /**
     * Default header timeout for the three-argument readResponse.
     */
    static public final int SOCKET_READ_HEADER_TIMEOUT_MS = 2000;
    static public final int SOCKET_READ_DATA_TIMEOUT_MS = 1000;
    static public final int PING_TIMEOUT_MS = 500;

    /**
     * Allocates exactly MAGIC.length + 12 + data_len bytes and leaves the position just past the
     * header, so the caller must put exactly data_len payload bytes. Any bytes it skips stay zero,
     * because the write helpers send buf.array() whole. Example: a key event needs MAGIC.length +
     * 12 + 48 bytes.
     */
    static public ByteBuffer genHeader(int what, int value, int data_len) {
        ByteBuffer buf = ByteBuffer.allocate(MAGIC.length + 12 + data_len).order(ByteOrder.nativeOrder());
        buf.put(MAGIC);
        buf.putInt(what);
        buf.putInt(value);
        buf.putInt(data_len);
        return buf;
    }

    static public class Request {
        public int what;
        public int value;
        public byte[] data;

        public Request(int _what, int _value) {
            what = _what;
            value = _value;
            data = null;
        }
    };

    /**
     * Reads the fixed header within timeout_ms, then at most 10*1024 payload bytes; unlike
     * readResponse it accepts any what and value. Format errors raise RuntimeException, not
     * IOException, so a caller catching only IOException lets them propagate.
     */
    static public Request readRequest(Socket s, InputStream is, int timeout_ms) throws IOException {
        // magic,what,value,data_len //

        byte[] header = safeRead(s, is, MAGIC.length + 12, timeout_ms);
        byte[] magic = Arrays.copyOfRange(header, 0, MAGIC.length);
        if(!Arrays.equals(magic, MAGIC)) {
            throw new RuntimeException("KEVD: request: invalid protocol: 1");
        }

        // The three ints after the magic must be read in what, value, data_len order to match
        // genHeader.
        ByteBuffer buf = ByteBuffer.wrap(header, MAGIC.length, header.length - MAGIC.length).order(ByteOrder.nativeOrder());

        int what = buf.getInt();
        int value = buf.getInt();
        int data_len = buf.getInt();
        if(data_len > 10*1024 || data_len < 0) {
            throw new RuntimeException("KEVD: request: invalid protocol: 3");
        }

        Request rv = new Request(what, value);

        // A zero length leaves data null rather than an empty array.
        if(data_len > 0) {
            rv.data = safeRead(s, is, data_len, SOCKET_WRITE_DATA_TIMEOUT_MS);
        }

        return rv;
    }

    static public class Response {
        public int what;
        public int value;
        public byte[] data;

        public Response(int _what, int _value) {
            what = _what;
            value = _value;
            data = null;
        }

        /**
         * A null data is sent as length 0; array() returns the full buffer that genHeader sized,
         * header plus payload.
         */
        public byte[] serialize() {
            ByteBuffer buf = genHeader(
                    this.what,
                    this.value,
                    (this.data == null) ? 0 : this.data.length);

            if(this.data != null && this.data.length > 0) {
                buf.put(data);
            }

            return buf.array();
        }
    }

    static public Response readResponse(Socket s, InputStream is, int data_len_min) throws IOException {
        return readResponse(s, is, data_len_min, SOCKET_READ_HEADER_TIMEOUT_MS);
    }

    /**
     * data_len_min lets a caller demand a payload. A response with fewer bytes than that, or more
     * than 10 KiB, is rejected before any payload is read.
     */
    static public Response readResponse(Socket s, InputStream is, int data_len_min, int timeout_ms) throws IOException {
        // magic,what,value,data_len //

        byte[] header = safeRead(s, is, MAGIC.length + 12, timeout_ms);
        byte[] magic = Arrays.copyOfRange(header, 0, MAGIC.length);
        if(!Arrays.equals(magic, MAGIC)) {
            throw new RuntimeException("KEVD: response: invalid protocol: 1");
        }

        ByteBuffer buf = ByteBuffer.wrap(header, MAGIC.length, header.length - MAGIC.length).order(ByteOrder.nativeOrder());

        int what = buf.getInt();
        int value = buf.getInt();
        int data_len = buf.getInt();
        if(what != WHAT_CMD_RES) {
            throw new RuntimeException("KEVD: response: invalid protocol: 2");
        } else if(data_len > 10*1024 || data_len < data_len_min) {
            throw new RuntimeException("KEVD: response: invalid protocol: 3");
        }

        Response rv = new Response(what, value);

        if(data_len > 0) {
            rv.data = safeRead(s, is, data_len, SOCKET_READ_DATA_TIMEOUT_MS);
        }

        return rv;
    }

    /**
     * Loops until exactly len bytes arrive, setting SO_TIMEOUT before every read to what remains
     * of timeout_ms, so the whole read is bounded rather than each chunk. A timed-out read throws
     * SocketTimeoutException, a timeout_ms of 0 or less means an unbounded wait, and end of stream
     * throws IOException.
     */
    static public byte[] safeRead(Socket s, InputStream is, int len, int timeout_ms) throws IOException {
        int read = 0;
        byte res[] = new byte[len];

        while(read < len) {
            long start = SystemClock.uptimeMillis();
            s.setSoTimeout((timeout_ms > 0) ? timeout_ms : 0);
            int n = is.read(res, read, len - read);
            if (n < 0) {
                throw new IOException("server died");
            } else if(n == 0) {
                throw new IOException("server closed the connection");
            }
            read += n;

            if(timeout_ms > 0) {
                // Example: with a 2000 ms budget, a first chunk that takes 1500 ms leaves 500 ms
                // for the rest. The floor of 1 keeps the budget from reaching 0, which
                // setSoTimeout treats as infinite.
                timeout_ms -= (SystemClock.uptimeMillis() - start);
                if(timeout_ms <= 0) {
                    timeout_ms = 1;
                }
            }
        }

        return res;
    }

    static public void safeWrite(Socket s, OutputStream os, ByteBuffer buf) throws IOException {
        safeWrite(s, os, buf, SOCKET_WRITE_DATA_TIMEOUT_MS);
    }

    /**
     * Sends the whole backing array regardless of position or limit, so only buffers sized exactly
     * to the message, as genHeader makes them, may be passed.
     */
    static public void safeWrite(Socket s, OutputStream os, ByteBuffer buf, int timeout_ms) throws IOException {
        safeWrite(s, os, buf.array(), timeout_ms);
    }

    static public void safeWrite(Socket s, OutputStream os, byte[] data) throws IOException {
        safeWrite(s, os, data, SOCKET_WRITE_DATA_TIMEOUT_MS);
    }

    static public void safeWrite(Socket s, OutputStream os, byte[] data, int timeout_ms) throws IOException {
        os.write(data);
    }

    /**
     * Field layout mirrors serialize: two longs, then eight ints, for 48 bytes in all.
     */
    static public class Event {
        // fields of the object KeyEvent which we want.
        public long downTime;
        public long eventTime;
        public int action;
        public int keyCode;
        public int repeatCount;
        public int metaState;
        public int deviceId;
        public int scanCode;
        public int flags;
        public int source;

        /**
         * Reads in the same order serialize writes. Data shorter than 48 bytes raises
         * BufferUnderflowException, and extra bytes are ignored.
         */
        static public Event deserialize(byte[] data) {
            ByteBuffer src = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.nativeOrder());
            Event value = new Event();

            value.downTime = src.getLong();
            value.eventTime = src.getLong();
            value.action = src.getInt();
            value.keyCode = src.getInt();
            value.repeatCount = src.getInt();
            value.metaState = src.getInt();
            value.deviceId = src.getInt();
            value.scanCode = src.getInt();
            value.flags = src.getInt();
            value.source = src.getInt();

            return value;
        }
    }; /* Event */

    static public byte[] serialize(KeyEvent value) {
        // Eight 4-byte ints plus two 8-byte longs = 48 bytes; adding a field means changing this
        // size and Event.deserialize together.
        ByteBuffer dst = ByteBuffer.allocate(8*4 + 2*8).order(ByteOrder.nativeOrder());

        dst.putLong(value.getDownTime());
        dst.putLong(value.getEventTime());
        dst.putInt(value.getAction());
        dst.putInt(value.getKeyCode());
        dst.putInt(value.getRepeatCount());
        dst.putInt(value.getMetaState());
        dst.putInt(value.getDeviceId());
        dst.putInt(value.getScanCode());
        dst.putInt(value.getFlags());
        dst.putInt(value.getSource());

        return dst.array();
    }

    static public void writeEvent(Socket s, OutputStream os, KeyEvent event) throws IOException {
        byte[] data = serialize(event);

        // The EVENT message carries KEY_EVENT_TYPE in its value field.
        ByteBuffer buf = genHeader(WHAT_CMD_EVENT, KEY_EVENT_TYPE, data.length);
        buf.put(data);
        safeWrite(s, os, buf);
    }

    static public void writeHellow(Socket s, OutputStream os) throws IOException {
        // The hello carries the Android SDK level in value and has no payload.
        safeWrite(s, os, genHeader(WHAT_CMD_HELLOW, Build.VERSION.SDK_INT, 0));
    }

    static public void writePing(Socket s, OutputStream os) throws IOException {
        safeWrite(s, os, Protocol.genHeader(WHAT_CMD_PING, 0, 0).array());
    }

    static public void writeResponse(Socket s, OutputStream os, Response res) throws IOException {
        safeWrite(s, os, res.serialize());
    }

};

// vim: ts=4:sw=4:expandtab
