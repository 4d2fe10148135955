package androidx.core.app;

import android.util.Log;

import com.galdato.shell.FSFile;

/**
 * String building and logging helpers that the compiler outlined from many call sites: each joins
 * its parts in order; the ones that end in a tag log the result at debug level under that tag.
 */
public class b_2 {

    public static boolean x(String path) { return new FSFile(path).exists(); }

    public static String d(String a, Object b) { return a + b; }

    public static String e(String a, Object b, String c) { return a + b + c; }

    public static String f(String a, String b) { return a + b; }

    public static String g(String a, String b, String c) { return a + b + c; }

    public static String h(StringBuilder sb, Object b, String c) { return sb.append(b).append(c).toString(); }

    public static String y(String a, String b) { return a + b; }

    public static StringBuilder m(String a, Object b, String c, Object d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder o(String a, Object b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder u(StringBuilder sb, Object b, String c, Object d, String e) {
        return sb.append(b).append(c).append(d).append(e);
    }

    public static void p(String a, Object b, String tag) { Log.d(tag, a + b); }

    public static void r(String a, Object b, String tag) { Log.d(tag, a + b); }

    public static void s(String a, Object b, String tag) { Log.d(tag, a + b); }

    public static void q(String a, Object b, String c, String tag) { Log.d(tag, a + b + c); }

    public static void t(StringBuilder sb, Object b, String tag) { Log.d(tag, sb.append(b).toString()); }

    public static void v(StringBuilder sb, Object b, String c, String tag) { Log.d(tag, sb.append(b).append(c).toString()); }
}
