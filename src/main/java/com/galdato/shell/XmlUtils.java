/*
 * Escapes a string for XML text: it drops control characters other than tab, LF and CR, drops
 * surrogate code units and U+FFFE/U+FFFF, replaces <, > and & with entities, and copies everything
 * else by code point.
 */
package com.galdato.shell;

public class XmlUtils {
    public static String encodeXML(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int len = s.length();
        while (i < len) {
            int c = s.codePointAt(i);
            // Quotes and apostrophes pass through unchanged; "a<b" becomes "a&lt;b".
            if (c < 128) {
                if (c >= 32 || c == 9 || c == 13 || c == 10) {
                    String r;
                    switch (c) {
                        // XML special chars
                        case '<':
                            r = "&lt;";
                            break;
                        case '>':
                            r = "&gt;";
                            break;
                        case '&':
                            r = "&amp;";
                            break;
                        default:
                            out.append((char) c);
                            r = null;
                            break;
                    }
                    if (r != null)
                        out.append(r);
                }
                // skip c such that (c < 32 && c != 9 && c != 13 && c != 10)
            } else if ((c >= 0xd800 && c <= 0xdfff)
                    || c == 0xfffe
                    || c == 0xffff) { // UTF-16 surrogates and nonchars
                // do nothing
            } else {
                out.appendCodePoint(c);
            }
            // Steps over two chars for supplementary code points, which are stored as a surrogate
            // pair; U+1F600 advances i by 2.
            i += (c <= 65535 ? 1 : 2);
        }
        return out.toString();
    }
}
