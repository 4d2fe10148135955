package com.galdato.shell;

import java.nio.charset.StandardCharsets;

/**
 * URL text helpers.
 */
public class URLUtils {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Percent-escapes the characters a URI may not hold as they are (controls, space, non-ASCII and
     * {@code < > " { } | \ ^ [ ] `}). With isPath the text is a plain file path or file URL, whose
     * '%' and '#' are literal and escaped too; otherwise existing escapes and a fragment are kept.
     */
    public static String escapeExcludedCharacters(String url, boolean isPath) {
        if (url == null)
            return null;
        StringBuilder sb = new StringBuilder(url.length() + 16);
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            int c = b & 0xff;
            boolean escape = c <= 0x20 || c >= 0x7f || "<>\"{}|\\^[]`".indexOf(c) >= 0
                    || (isPath && (c == '%' || c == '#'));
            if (escape)
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }
}
