/*
 * Holds one LibVLC for the whole process, created by init with the "-vv" option, and init does
 * nothing once it exists. Until then, getVLC returns null and getVLCInstance throws a
 * NullPointerException.
 */
package com.galdato.shell.internalplayer;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

class VLCHolder {
    private static LibVLC libVLC;
    public static LibVLC getVLC() {
        return libVLC;
    }

    public static long getVLCInstance() {
        return libVLC.getInstance();
    }

    public static void init(Context context) {
        if (libVLC != null)
            return;
        ArrayList<String> options = new ArrayList<>();
        options.add("-vv");
        VLCHolder.libVLC = new LibVLC(context, options);
    }
}
