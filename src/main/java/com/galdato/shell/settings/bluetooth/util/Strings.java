/*
 * Converts between strings and byte arrays using the platform default charset, and tests for blank
 * text. Arrays.bytesToHexString relies on isEmpty for its separator check.
 */
package com.galdato.shell.settings.bluetooth.util;

import java.nio.charset.Charset;

public final class Strings {

    private Strings() {

    }

    public static String bytesToString(final byte[] bytes) {
        String s;
        if (bytes != null && bytes.length > 0) {
            s = new String(bytes, Charset.defaultCharset()).trim();
        } else {
            s = null;
        }
        return s;
    }

    public static boolean isEmpty(final String text) {
        return text == null || text.trim().isEmpty();
    }

    public static byte[] stringToBytes(final String s) {
        return stringToBytes(s, 0);
    }

    /**
     * A positive length fixes the output size: longer encodings are cut, and shorter ones are
     * zero-padded, so "ab" with 4 gives {'a', 'b', 0, 0}. A length of zero or less returns the
     * full encoding.
     */
    public static byte[] stringToBytes(final String s, final int length) {
        byte[] result;
        if (length <= 0) {
            result = s.getBytes(Charset.defaultCharset());
        } else {
            result = new byte[length];
            byte[] data = s.getBytes(Charset.defaultCharset());
            System.arraycopy(data, 0, result, 0, data.length <= length ? data.length : length);
        }
        return result;
    }

}
