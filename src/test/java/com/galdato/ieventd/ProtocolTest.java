package com.galdato.ieventd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The frame rules both ends of the key-event link rely on (the round trip itself runs in
 * ExtHostEventDispatcherTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private static boolean responseFails(Socket s, int minLen) {
        try {
            Protocol.readResponse(s, s.getInputStream(), minLen, 2000);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean requestFails(Socket s) {
        try {
            Protocol.readRequest(s, s.getInputStream(), 2000);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    public void framesWithAWrongMagicKindOrLengthAreRejected() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            OutputStream os = peer.getOutputStream();

            byte[] badMagic = new Protocol.Response(Protocol.WHAT_CMD_RES, 0).serialize();
            badMagic[0] = 'X';
            os.write(badMagic);
            assertTrue(responseFails(client, 0));

            // A request frame where a response is expected.
            os.write(Protocol.genHeader(Protocol.WHAT_CMD_PING, 0, 0).array());
            assertTrue(responseFails(client, 0));

            // A response without the payload the caller needs (HELLO wants the 4-byte API version).
            os.write(new Protocol.Response(Protocol.WHAT_CMD_RES, 0).serialize());
            assertTrue(responseFails(client, 4));

            // A request announcing more than 10 KiB of payload.
            ByteBuffer big = Protocol.genHeader(Protocol.WHAT_CMD_EVENT, Protocol.KEY_EVENT_TYPE, 0);
            big.putInt(Protocol.MAGIC.length + 8, 10 * 1024 + 1);
            os.write(big.array());
            assertTrue(requestFails(client));

            Protocol.Response ok = new Protocol.Response(Protocol.WHAT_CMD_RES, 5);
            ok.data = new byte[] {1, 2, 3, 4};
            os.write(ok.serialize());
            Protocol.Response r = Protocol.readResponse(client, client.getInputStream(), 4);
            assertEquals(5, r.value);
            assertEquals(4, r.data.length);
        }
    }
}
