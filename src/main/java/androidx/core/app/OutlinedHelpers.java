package androidx.core.app;

import android.util.Log;

import com.galdato.shell.FSFile;

/**
 * String building and logging helpers that the compiler outlined from many call sites: each joins
 * its parts in order; the ones that end in a tag log the result at debug level under that tag.
 */
public class OutlinedHelpers {

    public static boolean fileExists(String path) { return new FSFile(path).exists(); }

    public static String join(String a, Object b) { return a + b; }

    public static String join(String a, Object b, String c) { return a + b + c; }

    public static String join(String a, String b) { return a + b; }

    public static String join(String a, String b, String c) { return a + b + c; }

    public static String join(StringBuilder sb, Object b, String c) { return sb.append(b).append(c).toString(); }

    public static StringBuilder builder(String a, Object b, String c, Object d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder builder(String a, Object b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder append(StringBuilder sb, Object b, String c, Object d, String e) {
        return sb.append(b).append(c).append(d).append(e);
    }

    public static void log(String a, Object b, String tag) { Log.d(tag, a + b); }

    public static void log(String a, Object b, String c, String tag) { Log.d(tag, a + b + c); }

    public static void log(StringBuilder sb, Object b, String tag) { Log.d(tag, sb.append(b).toString()); }

    public static void log(StringBuilder sb, Object b, String c, String tag) { Log.d(tag, sb.append(b).append(c).toString()); }
}
