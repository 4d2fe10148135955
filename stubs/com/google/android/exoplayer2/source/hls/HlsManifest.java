// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): HlsManifest. Only the members the app calls.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

public final class HlsManifest {
    public final HlsMediaPlaylist mediaPlaylist;
    public HlsManifest(HlsMediaPlaylist mediaPlaylist) { this.mediaPlaylist = mediaPlaylist; }
}
