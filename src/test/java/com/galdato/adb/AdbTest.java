package com.galdato.adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.galdato.shell.FSFile;
import com.galdato.shell.apk.StartHost;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ADB client the app finds by name (AdbFactory), against an adb daemon on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AdbTest {

    /**
     * An adb daemon on loopback, written from the ADB wire protocol: it asks the client to
     * authenticate, takes the public key it offers (as a user allowing the computer), and runs each
     * shell service opened on it with /bin/sh, answering in shell protocol v2 packets.
     */
    static class AdbPeer extends Thread {
        static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
                WRTE = 0x45545257, CLSE = 0x45534c43;
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        volatile String publicKey;

        AdbPeer() throws IOException {
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] token = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
                byte[] header = new byte[24];
                while (true) {
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
                    byte[] data = new byte[h.getInt()];
                    in.readFully(data);
                    if (cmd == CNXN || (cmd == AUTH && arg0 == 2)) {
                        // A signature with no known key: ask again, so the client offers its key.
                        write(out, AUTH, 1, 0, token);
                    } else if (cmd == AUTH && arg0 == 3) {
                        publicKey = new String(data, StandardCharsets.US_ASCII).trim();
                        write(out, CNXN, 0x01000001, 4096,
                                "device::ro.product.name=atv;features=shell_v2,cmd\0".getBytes(StandardCharsets.US_ASCII));
                    } else if (cmd == OPEN) {
                        String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                        write(out, OKAY, 1, arg0, new byte[0]);
                        write(out, WRTE, 1, arg0, shell(service.substring(service.indexOf(':') + 1)));
                    } else if (cmd == CLSE) {
                        write(out, CLSE, 1, arg0, new byte[0]);
                    }
                }
            } catch (Exception e) {
                // the client closed the link
            }
        }

        /** Runs the command and packs stdout (1), stderr (2) and the exit code (3) as shell v2 packets. */
        static byte[] shell(String command) throws Exception {
            Process p = new ProcessBuilder("/bin/sh", "-c", command).start();
            byte[] stdout = p.getInputStream().readAllBytes();
            byte[] stderr = p.getErrorStream().readAllBytes();
            ByteArrayOutputStream packets = new ByteArrayOutputStream();
            packet(packets, 1, stdout);
            packet(packets, 2, stderr);
            packet(packets, 3, new byte[] {(byte) p.waitFor()});
            return packets.toByteArray();
        }

        static void packet(ByteArrayOutputStream to, int id, byte[] payload) {
            to.write(id);
            to.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).array());
            to.writeBytes(payload);
        }

        static void write(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
            int sum = 0;
            for (byte b : data)
                sum += b & 0xff;
            ByteBuffer m = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            m.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
            out.write(m.array());
            out.flush();
        }
    }

    @Test
    public void shellOnTheAtvBoardReturnsTheCommandsOutput() throws Exception {
        StartHost.startUntilMainActivity();

        AdbPeer board = new AdbPeer();
        try (Adb adb = AdbFactory.create("127.0.0.1", board.server.getLocalPort(), 2000, 10000)) {
            assertNotNull(adb);
            AdbShellResponse r = adb.shell("echo ready; echo busy >&2; exit 3");
            assertEquals("ready\n", r.out);
            assertEquals("busy\n", r.err);
            assertEquals(3, r.exitCode);
        } finally {
            board.server.close();
        }
        // The board was given the box's own key, kept under its config for the next connection.
        assertNotNull(board.publicKey);
        assertTrue(new FSFile("/config/adbkey").exists());
    }
}
