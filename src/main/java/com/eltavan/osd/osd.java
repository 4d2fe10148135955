/*
 * Exposes static wrappers over native on-screen display calls in the jniosd library, which is
 * loaded when the class initialises; each wrapper passes its argument straight through and returns
 * the native int result unchanged.
 */
package com.eltavan.osd;

public class osd {
	static {
		System.loadLibrary("jniosd");
	}

	public static native int native_disablecolorkey();

	public static native int native_enablecolorkey(short key);

	public static native int native_getosdbpp();

	public static native int native_setglobalalpha(int alpha);

	public static int osd_disable_color_key() {
		return native_disablecolorkey();
	}

	public static int osd_enable_color_key(short key) {
		return native_enablecolorkey(key);
	}

	public static int osd_get_bpp() {
		return native_getosdbpp();
	}

	public static int osd_set_global_alpha(int alpha) {
		return native_setglobalalpha(alpha);
	}
}
