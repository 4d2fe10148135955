// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): BehindLiveWindowException. Only the members the app calls.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
    public BehindLiveWindowException() {}
}
