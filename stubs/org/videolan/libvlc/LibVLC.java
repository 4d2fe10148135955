// Stand-in for libVLC's LibVLC (org.videolan.libvlc, forked libvlc-android): loads no native code.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    /** The native libvlc_instance pointer; there is none here. */
    public long getInstance() {
        return 0;
    }

    public void release() {
    }
}
