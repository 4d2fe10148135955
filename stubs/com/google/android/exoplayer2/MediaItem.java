// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaItem. Only the members the app calls.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;

    public MediaItem(Uri uri) {
        this.uri = uri;
    }
}
