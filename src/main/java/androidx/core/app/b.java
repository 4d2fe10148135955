package androidx.core.app;

/** A string joining helper that the compiler outlined from its call sites. */
public class b {

    public static String g(String a, String b) { return a + b; }
}
