package com.galdato.shell.bg;

/**
 * Hex dump of a byte buffer for the log: 16 bytes a line, offset first, e.g.
 * "0000: 01 02 ff".
 */
public class HexDump {
    public static String dumpHexString(byte[] data) {
        if (data == null) return "null";
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i % 16 == 0) sb.append(String.format("\n%04x:", i));
            sb.append(String.format(" %02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
