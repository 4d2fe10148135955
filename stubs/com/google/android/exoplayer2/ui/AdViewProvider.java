// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AdViewProvider. Only the members the app calls.
package com.google.android.exoplayer2.ui;

import android.view.ViewGroup;

public interface AdViewProvider {
    ViewGroup getAdViewGroup();
}
