// Stand-in for libVLC's LibVLC (org.videolan.libvlc, forked libvlc-android): loads no native code.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    /** The native libvlc_instance pointer; there is none here. */
    public long getInstance() {
        return 0;
    }

    public void release() {
    }
}
