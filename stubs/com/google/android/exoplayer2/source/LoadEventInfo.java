// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): LoadEventInfo. Only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public final class LoadEventInfo {
    public final Uri uri;
    public LoadEventInfo(Uri uri) { this.uri = uri; }
}
