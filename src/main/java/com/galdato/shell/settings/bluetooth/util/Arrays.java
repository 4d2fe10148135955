/*
 * Static helpers that turn byte arrays into hex or decimal text, parse hex text back into bytes,
 * read a little-endian int, compare arrays by content and reverse them. Only the hex rendering
 * relies on other code: it calls Strings.isEmpty to decide whether a separator goes between bytes.
 */
package com.galdato.shell.settings.bluetooth.util;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

public final class Arrays {

    private Arrays() {

    }

    /**
     * Writes each byte as two uppercase hex digits through a Formatter backed by sb. The separator
     * goes only between bytes, and only if it is not blank: {0x0A, 0xFF} with ":" gives "0A:FF",
     * and with " " gives "0AFF". Null or empty input gives "".
     */
    public static String bytesToHexString(final byte[] bytes, final String separator) {
        String result;
        if (bytes != null && bytes.length != 0) {
            StringBuilder sb = new StringBuilder();
            Formatter f = new Formatter(sb);
            f.format("%02X", bytes[0]);
            for (int i = 1; i < bytes.length; i++) {
                if (!Strings.isEmpty(separator)) {
                    sb.append(separator);
                }
                f.format("%02X", bytes[i]);
            }
            f.flush();
            f.close();
            result = sb.toString();

        } else {
            result = "";
        }
        return result;
    }

    public static int bytesToInt(byte[] data, int pos) {
        // Any length other than four returns 0 instead of throwing. With four bytes, only pos 0
        // keeps all four reads in bounds.
        if (data.length != 4) return 0;
        // Little-endian: data[pos] is the lowest byte, and masking with 0xFF stops sign extension,
        // so {0x01, 0, 0, 0x80} gives 0x80000001, a negative int.
        return    data[pos + 0]&0xFF
                | (data[pos + 1]&0xFF) <<8
                | (data[pos + 2]&0xFF) <<16
                | (data[pos + 3]&0xFF) <<24;
    }

    public static String bytesToString(final byte[] bytes) {
        String result;
        if (bytes == null) {
            result = "null";
        } else if (bytes.length == 0) {
            result = "[]";
        } else {
            StringBuilder sb = new StringBuilder(bytes.length * 6);
            sb.append('[').append(bytes[0]);
            for (int i = 1; i < bytes.length; i++) {
                sb.append(", ").append(bytes[i]);
            }
            sb.append(']');
            result = sb.toString();
        }
        return result;
    }

    public static String bytesToString(final byte[] bytes, final String charsetName) throws UnsupportedEncodingException {
        return (new String(bytes, charsetName));
    }

    public static boolean equals(final byte[] byte1, final byte[] byte2) {
        boolean result;
        if (byte1 == byte2) {
            result = true;
        } else if (byte1 == null || byte2 == null || byte1.length != byte2.length) {
            result = false;
        } else {
            result = true;
            for (int i = 0; i < byte1.length; i++) {
                if (byte1[i] != byte2[i]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * A lone digit gets a leading 0, so "F" gives {0x0F}. Otherwise length/2 rounds down and an
     * odd trailing digit is ignored, so "ABC" gives {(byte) 0xAB}. Non-hex characters throw
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() == 1) {
            hex = "0" + hex;
        }

        byte[] buffer = new byte[(hex.length() / 2)];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, (2 * i) + 2), 16);
        }
        return buffer;
    }

    public static byte[] reverse(final byte[] array) {
        byte result[];
        if (array == null) {
            result = null;
        } else {
            result = new byte[array.length];
            for (int i = 0, j = array.length - 1; j >= 0; i++, j--) {
                result[j] = array[i];
            }
        }
        return result;
    }

    /**
     * Swaps inward in place over the inclusive range lo..hi and returns the same array: {1, 2, 3,
     * 4} with lo 1 and hi 3 becomes {1, 4, 3, 2}.
     */
    public static byte[] reverse(final byte[] array, int lo, int hi) {
        while (lo < hi) {
            byte tmp = array[hi];
            array[hi--] = array[lo];
            array[lo++] = tmp;
        }
        return array;
    }

}
