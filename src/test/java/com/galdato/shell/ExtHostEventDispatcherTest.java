package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.galdato.ieventd.Protocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keys forwarded to a second host named in /config/ext_host, as MainActivity initialises the
 * dispatcher and the core hands it key events. The test plays the second host with the
 * protocol's server half.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtHostEventDispatcherTest {

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void keysReachTheSecondHostAfterItsHello() throws Exception {
        // A fresh process: the host file is read once per process.
        ReflectionHelpers.setStaticField(ExtHostEventDispatcher.class, "host", null);
        ReflectionHelpers.setStaticField(ExtHostEventDispatcher.class, "instance", null);
        FS.init(RuntimeEnvironment.getApplication());
        FS.writeTextFile("/config/ext_host", "127.0.0.1\n", false);
        List<Protocol.Event> received = new CopyOnWriteArrayList<>();

        try (ServerSocket server = new ServerSocket(Protocol.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            Thread host = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream is = s.getInputStream();
                    OutputStream os = s.getOutputStream();
                    for (;;) {
                        Protocol.Request req = Protocol.readRequest(s, is, 0);
                        Protocol.Response res = new Protocol.Response(Protocol.WHAT_CMD_RES, 0);
                        if (req.what == Protocol.WHAT_CMD_HELLOW) {
                            ByteBuffer v = ByteBuffer.allocate(28).order(ByteOrder.nativeOrder());
                            v.putInt(1).putInt(1).putInt(2).putInt(3).putInt(4).putInt(0).putInt(0);
                            res.data = v.array();
                        } else if (req.what == Protocol.WHAT_CMD_EVENT) {
                            received.add(Protocol.Event.deserialize(req.data));
                        }
                        Protocol.writeResponse(s, os, res);
                    }
                } catch (Exception e) {
                    // the dispatcher hung up
                }
            });
            host.setDaemon(true);
            host.start();

            ExtHostEventDispatcher.initialize(RuntimeEnvironment.getApplication(), true);
            waitFor("connected", ExtHostEventDispatcher::isConnected);
            ExtHostEventDispatcher.Version version = ExtHostEventDispatcher.getServerVersion();
            assertEquals("1 2.3.4", version.toString());

            ExtHostEventDispatcher.dispatchKeyEvent(5_000_000_000L, 5_020_000_000L, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DPAD_UP, 0, 0, 3, 103, 0, 0x101);
            waitFor("key received", () -> received.size() == 1);
            Protocol.Event e = received.get(0);
            assertEquals(KeyEvent.KEYCODE_DPAD_UP, e.keyCode);
            assertEquals(KeyEvent.ACTION_DOWN, e.action);
            assertEquals(5000L, e.downTime);
            assertEquals(5020L, e.eventTime);
            assertEquals(103, e.scanCode);
        }
    }
}
